package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.Looper;

import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 与服务器之间的UDP通道。数据报与TCP报文同格式：2字节类型 + 4字节长度 + 内容。
 * hello(0x00A2)带32字节签名，服务器以0x00A3应答；语音为128类型；
 * 发往provider的数据为48类型，前面加上provider的NAT地址(50字节)和端口(2字节)。
 * </p>
 * Callbacks run on the looper of the thread that built the client. Sends run on one background
 * thread; receiveCommand is called in a loop by ServerUdpReceiveThread.
 */
public class UdpClient {

    public interface UdpCallback {
        void onServerConnected();

        void onServerConnectFailed();

        void onSocketError();

        void onDataReceived(byte[] data);

        void onServerHelloResponse();
    }

    private Logger2 logger = Logger2.getInstance();
    private DeviceInfoUtils utils = new DeviceInfoUtils();
    private Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private ExecutorService sender = Executors.newSingleThreadExecutor();
    private UdpCallback callback;
    private DatagramSocket socket;
    private byte[] signature;
    private byte[] commandHeader;

    public void setCallback(UdpCallback callback) {
        this.callback = callback;
    }

    /**
     * The server listens for UDP on the same port as its TCP service (CCHelperService.serverPort).
     */
    public void connectServer(final String serverIp, String signature) {
        this.signature = utils.toPaddedBytes(signature, 32);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramSocket s = new DatagramSocket();
                    s.setSoTimeout(500);
                    s.connect(new InetSocketAddress(serverIp, CCHelperService.serverPort));
                    socket = s;
                    post(0, null);
                } catch (IOException e) {
                    logger.logError("udp connect failed: " + e.getMessage());
                    post(1, null);
                }
            }
        });
    }

    public void sendServerHello() {
        send(frame(0x00A2, signature, null));
    }

    /**
     * 设置发往provider的数据头
     */
    public void setupCommandHeader(String address, short port) {
        byte[] header = new byte[52];
        byte[] ip = utils.toPaddedBytes(address, 49);
        System.arraycopy(ip, 0, header, 1, Math.min(ip.length, 49));
        System.arraycopy(utils.shortToBytes(port), 0, header, 50, 2);
        commandHeader = header;
    }

    public void sendCommand(byte[] data) {
        if (commandHeader != null && data != null) {
            send(frame(48, commandHeader, data));
        }
    }

    public void disconnect() {
        DatagramSocket s = socket;
        socket = null;
        commandHeader = null;
        if (s != null) {
            s.close();
        }
    }

    /**
     * Waits up to half a second for one datagram, so the calling loop can stop between waits.
     */
    public void receiveCommand() {
        DatagramSocket s = socket;
        if (s == null) {
            return;
        }
        byte[] buf = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            s.receive(packet);
        } catch (SocketTimeoutException e) {
            return;
        } catch (IOException e) {
            if (socket != null) {
                post(2, null);
            }
            return;
        }
        if (packet.getLength() < 6) {
            return;
        }
        int type = utils.unsignedShort(utils.bytesToShort(buf, 0));
        int length = Math.min(utils.bytesToInt(buf, 2), packet.getLength() - 6);
        if (type == 0x00A3) {
            post(4, null);
        } else if (type == 128 && length > 0) {
            byte[] data = new byte[length];
            System.arraycopy(buf, 6, data, 0, length);
            post(3, data);
        } else {
            logger.logError("udp receive invalid type:" + type);
        }
    }

    private byte[] frame(int type, byte[] head, byte[] data) {
        int length = (head == null ? 0 : head.length) + (data == null ? 0 : data.length);
        byte[] out = new byte[6 + length];
        System.arraycopy(utils.shortToBytes((short) type), 0, out, 0, 2);
        System.arraycopy(utils.intToBytes(length), 0, out, 2, 4);
        int offset = 6;
        if (head != null) {
            System.arraycopy(head, 0, out, offset, head.length);
            offset += head.length;
        }
        if (data != null) {
            System.arraycopy(data, 0, out, offset, data.length);
        }
        return out;
    }

    private void send(final byte[] data) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                DatagramSocket s = socket;
                if (s == null) {
                    return;
                }
                try {
                    s.send(new DatagramPacket(data, data.length));
                } catch (IOException e) {
                    logger.logError("udp send failed: " + e.getMessage());
                    post(2, null);
                }
            }
        });
    }

    /**
     * what: 0 connected, 1 connect failed, 2 socket error, 3 data, 4 hello response.
     */
    private void post(final int what, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UdpCallback cb = callback;
                if (cb == null) {
                    return;
                }
                switch (what) {
                    case 0:
                        cb.onServerConnected();
                        break;
                    case 1:
                        cb.onServerConnectFailed();
                        break;
                    case 2:
                        cb.onSocketError();
                        break;
                    case 3:
                        cb.onDataReceived(data);
                        break;
                    default:
                        cb.onServerHelloResponse();
                        break;
                }
            }
        });
    }
}
