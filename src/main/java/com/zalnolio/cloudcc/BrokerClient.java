/*
 * Speaks a binary protocol with a broker server over the inherited socket connection.
 * sendLoginRequest builds and sends one length-prefixed login packet, and receiveData decodes one
 * reply from the input stream per call. Decoded replies and status codes passed to onError both
 * become Handler messages, so BrokerListener callbacks run on the looper of the thread that built
 * this client, not on the reading thread. Code 3 signals a rejected login and code 4 carries the
 * server address from an accepted one; onError status values are used directly as message codes.
 */
package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceInfoUtils;
import com.zalnolio.cloudcc.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * 多媒体通道socket客户端
 * 实现构造多媒体通道请求的数据包，解析多媒体通道服务器返回的数据包，
 * 并提供了一系列的回调函数（连接上多媒体通道，多媒体通道掉线等）
 * </p>
 *
 */
public class BrokerClient extends SocketClient {
    /**
     * Read on the handler thread each time a message is handled; while it is null, every event is
     * dropped.
     */
    private BrokerListener listener;

    /**
     * 设置多媒体通道的监听器
     *
     * @param listener 多媒体通道的监听器
     */
    public void setListener(BrokerListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    /**
     * 多媒体通道连接
     *
     * @param brokerIp         服务器IP
     * @param brokerPort       服务器端口号
     */
    public void connect2(String brokerIp, int brokerPort) {
        connect(brokerIp, brokerPort);
    }

    /**
     * Reads one reply and returns true when it was fully consumed, or false as soon as the stream
     * ends before a field is complete. A reply starts with a 2-byte type; only type 5 is decoded.
     */
    @Override protected boolean receiveData(InputStream in) throws IOException {
        // Locking the stream keeps two readers from interleaving the fields of one reply.
        synchronized (in) {
            logger.logDebug("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
            byte[] typeByte = new byte[2];
            // 读取返回数据类型标志
            boolean read = readFully(in, typeByte, 2);
            if (!read) {
                return false;
            }

            DeviceInfoUtils dataDecode = new DeviceInfoUtils();
            short type = dataDecode.bytesToShort(typeByte, 0);
            logger.logDebug("Broker return Type is:" + type);
            switch (type) {
                case 5: {
                    logger.logDebug("TYPE_BROKER_RERURN_RESULT");
                    byte[] lengthByte = new byte[4];
                    read = readFully(in, lengthByte, 4);
                    if (!read) {
                        return false;
                    }
                    // The length counts the bytes after the length field. It is reduced as fields
                    // are consumed so that any trailing bytes can be skipped below.
                    int length = dataDecode.bytesToInt(lengthByte, 0);

                    // 读取结果标志位
                    read = readFully(in, typeByte, 2);
                    if (!read) {
                        return false;
                    }
                    short ret = dataDecode.bytesToShort(typeByte, 0);
                    length -= 2;

                    if (ret == 1) {
                        // An accepted login carries a fixed 50-byte address field.
                        int iplen = 50;
                        // 读取服务器IP
                        byte[] ipByte = new byte[iplen];
                        read = readFully(in, ipByte, iplen);
                        if (!read) {
                            return false;
                        }

                        length -= iplen;

                        String brokerIp = new String(ipByte,1,49,"UTF-8");

                        if (brokerIp != null) {
                            brokerIp = brokerIp.trim();
                            if (brokerIp != null && brokerIp.endsWith("%")) {
                                String tmp[] = brokerIp.split("%");
                                brokerIp = tmp[0];
                            }
                        }

                        // The address goes to the handler as message 4, so onServerIpReceived runs
                        // on the handler's thread.
                        Message msg = handler.obtainMessage(4);
                        msg.obj = brokerIp;
                        msg.sendToTarget();

                    } else {
                        // Any result other than 1 is reported as a failed login through message 3.
                        handler.obtainMessage(3).sendToTarget();
                    }

                    //判断是否剩下其他数据没有接受，务必全部接受不然影响过消息处理
                    if(length>0){
                        // Skips the rest in chunks of at most 4096 bytes. For example, 10000
                        // remaining bytes are read as 4096, 4096 and 1808, so the next call starts
                        // at the next reply's type field.
                        byte[] t = new byte[Math.min(length, 4096)] ;
                        while (length > 0) {
                            int chunk = Math.min(length, t.length);
                            read = readFully(in,t,chunk);
                            if(!read){
                                return false;
                            }
                            length -= chunk;
                        }
                    }
                    break;
                }
                // For an unknown type the body layout is unknown, so handleUnknownType handles the
                // stream; the method still returns true.
                default:
                    logger.logError("Receive broker return invalid type:" + type);
                    handleUnknownType(in);
                    break;
            }
            return true;
        }
    }

    /**
     * 发送登录请求
     *
     * @param sip         设备标识，填充为32字节
     * @param accessKey   设备型号
     * @param packageName 应用包名
     * @param appKey      应用的AppKey
     */
    public void sendLoginRequest(String sip, String accessKey, String packageName, String appKey) {
        logger.logDebug("Login Broker:" + packageName);
        // Only the package name and accessKey are checked before anything is built; an empty one
        // means no packet is sent.
        if (TextUtils.isEmpty(packageName)) {
            logger.logError("PackageName is empty!");
            return;
        }
        if(TextUtils.isEmpty(accessKey)){
            logger.logError("model is empty!");
            return;
        }
        byte[] packageNameByte;
        try {
            packageNameByte = packageName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            packageNameByte = packageName.getBytes();
        }

        byte[] key = null;
        try {
            key = appKey.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            key = appKey.getBytes();
        }


        // The user id field is optional. A blank CCHelperService.userId is sent as a zero length
        // with no bytes after it.
        byte[] userId = null;
        String userIdString = CCHelperService.userId;
        if (!StringUtils.isBlank(userIdString)) {
            try {
                userId = userIdString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                userId = userIdString.getBytes();
            }
        }

        // toPaddedBytes fixes the SIP field at 32 bytes, so the fields after it start at offset
        // 38.
        DeviceInfoUtils encode =new DeviceInfoUtils();

        //SIP
        byte[] userByte = encode.toPaddedBytes(sip,32);

        //accessKey
        byte[] passwordByte ;
        try {
            passwordByte = accessKey.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            passwordByte = accessKey.getBytes();
        }
        // 类型(2) + 长度(4) + SIP(32) + 四个长度字段(4*4) + 各字段内容
        int packageLength = 2 + 4 + 32 + 4 + passwordByte.length + 4 + packageNameByte.length + 4 + key.length + 4;
        // After the 2-byte type, 4-byte length and 32-byte SIP come accessKey, package name,
        // appKey and user id, each as a 4-byte big-endian length followed by its bytes. For
        // example, accessKey "M1" (2 bytes), package "a.b" (3), appKey "k" (1) and no user id give
        // 2+4+32+4+2+4+3+4+1+4 = 60 bytes.
        if (userId != null) {
            packageLength += userId.length;
        }
        byte[] packageByte = new byte[packageLength];
        // The first two bytes hold the request type.
        packageByte[0] = 2;
        packageByte[1] = 0;
        // 报文长度字节
        packageLength = packageLength - 2 - 4;
        // The length field counts everything after itself, written high byte first; in the example
        // above that is 60 - 6 = 54.
        packageByte[2] = (byte) (packageLength >> 24);
        packageByte[3] = (byte) (packageLength >> 16);
        packageByte[4] = (byte) (packageLength >> 8);
        packageByte[5] = (byte) (packageLength & 0xFF);
        // 报文内容
        int indexTmp = 6;
        System.arraycopy(userByte, 0, packageByte, indexTmp, 32);
        indexTmp += 32;
        // 串化设备型号
        int length = passwordByte.length;
        // indexTmp is the write offset. Each field advances it by 4 plus its byte count, so it
        // ends at the array size computed above.
        packageByte[indexTmp] = (byte) (length >> 24);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 16);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 8);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length & 0xFF);
        indexTmp ++;

        System.arraycopy(passwordByte, 0, packageByte, indexTmp, length);
        indexTmp += length;

        // 串化包名
        length = packageNameByte.length;
        packageByte[indexTmp] = (byte) (length >> 24);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 16);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 8);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length & 0xFF);
        indexTmp ++;

        System.arraycopy(packageNameByte, 0, packageByte, indexTmp, length);
        indexTmp += length;
        // AppKey
        length = key.length;
        packageByte[indexTmp] = (byte) (length >> 24);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 16);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 8);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length & 0xFF);
        indexTmp ++;

        System.arraycopy(key, 0, packageByte, indexTmp, length);
        indexTmp += length;
        //userid
        if (userId == null) {
            length = 0;
        } else {
            length = userId.length;
        }
        packageByte[indexTmp] = (byte) (length >> 24);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 16);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length >> 8);
        indexTmp ++;
        packageByte[indexTmp] = (byte) (length & 0xFF);
        indexTmp ++;
         // A zero-length user id writes only its length field, which matches the size computed
         // when userId is null.
         if (length > 0) {
             System.arraycopy(userId, 0, packageByte, indexTmp, length);
             indexTmp += length;
         }
        // The reply to this packet is read later by receiveData.
        sendMessage(packageByte);
    }

    /**
     * 多媒体通道回调接口
     *
     */
    public interface BrokerListener {
        /**
         * 多媒体通道与服务器断开连接
         */
        public void onBrokerLost();

        /**
         * 收到服务器IP
         */
        public void onServerIpReceived(String ip);

        /**
         * 授权失败
         */
        public void onLoginFailed();

        /**
         * 多媒体通道连接成功
         */
        public void onBrokerConnected();

        /**
         * 多媒体通道连接出错
         */
        public void onBrokerError();
    }

    /**
     * Default-constructed, so it is bound to the looper of the thread that creates this client and
     * turns message codes into listener calls. Code 1, a lost connection, is reported only while
     * the inherited closed flag is false, so no loss is reported after closing.
     */
    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onBrokerConnected();
                    }
                    break;
                case 1:
                    if (listener != null && !closed) {
                        listener.onBrokerLost();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onBrokerError();
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onLoginFailed();
                    }
                    break;
                case 4:
                    if (listener != null) {
                        listener.onServerIpReceived((String) msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The status is forwarded unchanged as the message code; values outside 0 to 4 fall into the
     * handler's default branch and are dropped.
     */
    @Override protected void onError(int status) {
        handler.obtainMessage(status).sendToTarget();
    }
}
