package com.zalnolio.cloudcc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceInfo;
import com.zalnolio.cloudcc.utils.DeviceInfoUtils;
import com.zalnolio.cloudcc.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ServerMessenger extends SocketClient {
    private ServerListener listener;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onConnectionClosed();
                    }
                    break;
                case 1:
                    if (listener != null && !closed) {
                        closed = true;
                        listener.onNoWait();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onHeartbeat();
                    }
                    break;
                case 3:
                    dispatchLoginResult(msg);
                    break;
                case 4:
                    if (listener != null) {
                        listener.onVoiceData((byte[]) msg.obj);
                    }
                    break;
                case 5:
                    if (listener != null) {
                        listener.onProviderSwitch();
                    }
                    break;
                case 6:
                    if (listener != null) {
                        listener.onTimeSync();
                    }
                    break;
                case 7:
                    dispatchRemoteInfo(msg);
                    break;
                case 8:
                    if (listener != null) {
                        listener.onScreenShareEnd();
                    }
                    break;
                case 9:
                    if (listener != null) {
                        listener.onRequestFrame();
                    }
                    break;
                case 10:
                    if (listener != null) {
                        listener.onCaptureStart();
                    }
                    break;
                case 11:
                    if (listener != null) {
                        listener.onInputMethodString((String) msg.obj);
                    }
                    break;
                case 12:
                    if (listener != null) {
                        listener.onProviderIp((String) msg.obj, msg.arg1);
                    }
                    break;
                case 13:
                    if (listener != null) {
                        boolean on = false;
                        if (msg.arg1 == 1) {
                            on = true;
                        } else if (msg.arg1 == 0) {
                            on = false;
                        }
                        listener.onVideoToggle(on);
                    }
                    break;
                case 14:
                    if (listener != null) {
                        close();
                        listener.onProviderLeave();
                    }
                    break;
                case 15:
                    if (listener != null) {
                        listener.onCaptureStop();
                    }
                    break;
                case 16:
                    if (listener != null) {
                        listener.onResume();
                    }
                    break;
                case 17:
                    if (listener != null) {
                        listener.onServerIp((short) msg.arg1, (String) msg.obj);
                    }
                    break;
                case 18:
                    if (listener != null) {
                        listener.onServerWait();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void dispatchLoginResult(Message msg) {
        if (msg != null) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                short result = bundle.getShort("result");
                String provider = null;
                if (bundle.containsKey("provider")) {
                    provider = bundle.getString("provider");
                }
                String providerIp = null;
                if (bundle.containsKey("provider_ip")) {
                    providerIp = bundle.getString("provider_ip");
                }
                short scheme = -1;
                if (bundle.containsKey("scheme")) {
                    scheme = bundle.getShort("scheme");
                }
                short osType = -1;
                if (bundle.containsKey("os_type")) {
                    osType = bundle.getShort("os_type");
                }

                if (listener != null) {
                    listener.onLoginResult(result, provider, providerIp, scheme, osType);
                }
            }
        }
    }

    private void dispatchRemoteInfo(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle != null) {
            int remoteInputType = bundle.getInt("remote_inputmethod");
            int graphicScale = bundle.getInt("graphic_scale");
            int maxRemoteSize = bundle.getInt("remote_max_size");
            if(listener != null) {
                listener.onRemoteInfo(remoteInputType, graphicScale, maxRemoteSize);
            }
        }
    }

    public interface ServerListener {
        void onConnectionClosed();

        void onNoWait();

        void onHeartbeat();

        void onVoiceData(byte[] buffer);

        void onProviderSwitch();

        void onServerWait();

        void onProviderLeave();

        void onTimeSync();

        void onLoginResult(short result, String provider, String
                providerIp, short scheme, short osType);

        void onScreenShareEnd();

        void onRequestFrame();

        void onCaptureStart();

        void onInputMethodString(String string);

        void onProviderIp(String ip, int port);

        void onCaptureStop();

        void onResume();

        void onVideoToggle(boolean on);

        void onServerIp(short code, String ip);

        void onRemoteInfo(int remoteInputType, int graphicScale, int maxRemoteSize);
    }

    public void setListener(ServerListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    public void connect3(String ip, int port) {
        connect(ip, port);
    }

    public void sendLoginMessage(String packageName, String signature, String deviceName,
                                 String appName,
                                 String appKey, String appVersion, String netType) {
        Logger.debug("sendLoginMessage:" + packageName + "/" + signature + "/" + deviceName + "/" +
                appName
                + "/" + appKey + "/" + appVersion + "/" + netType);
        if (TextUtils.isEmpty(packageName)) {
            Logger.error("PackageName is empty!");
            return;
        }

        if (TextUtils.isEmpty(deviceName)) {
            Logger.error("model is empty!");
            return;
        }
        byte[] bSignature;
        byte[] bPackageName;
        byte[] bNetType;
        byte[] bDeviceName;
        byte[] bUserId = null;
        String userId = CCHelperService.userId;
        Logger.debug("login userId:" + userId);
        if (!StringUtils.isBlank(userId)) {
            try {
                bUserId = userId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                bUserId = userId.getBytes();
            }
        }

        DeviceInfoUtils deviceInfoUtils = new DeviceInfoUtils();
        bSignature = deviceInfoUtils.toPaddedBytes(signature, 32);
        try {
            bPackageName = packageName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bPackageName = packageName.getBytes();
        }
        try {
            bDeviceName = deviceName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bDeviceName = deviceName.getBytes();
        }

        byte[] bAppName = deviceInfoUtils.toPaddedBytes(appName, 32);
        byte[] bPhoneNum = deviceInfoUtils.toPaddedBytes(DeviceInfo
                .getBluetoothAddress(), 18);
        byte[] bSalt = deviceInfoUtils.toPaddedBytes(appVersion, 32);

        byte[] bAdd = deviceInfoUtils.toPaddedBytes(appKey, 16);
        try {
            bNetType = netType.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bNetType = netType.getBytes();
        }

        int length = 2 + 4 + 32 + 32 + 18 + 4 + bDeviceName.length + 4 +
                bPackageName.length + 4 + bNetType.length + 4 + 32 + 16 + 10;
        if (bUserId != null) {
            length += bUserId.length;
        }

        byte[] bMsgLogin = new byte[length];

        int offset = 0;

        // login message header
        bMsgLogin[offset] = 11;
        offset++;
        bMsgLogin[offset] = 1;
        offset++;

        int dataLength = bMsgLogin.length - 2 - 4;
        bMsgLogin[offset] = (byte) (dataLength >> 24);
        offset++;
        bMsgLogin[offset] = (byte) (dataLength >> 16);
        offset++;
        bMsgLogin[offset] = (byte) (dataLength >> 8);
        offset++;
        bMsgLogin[offset] = (byte) (dataLength);
        offset++;

        System.arraycopy(bSignature, 0, bMsgLogin, offset, 32);
        offset += 32;

        System.arraycopy(bAppName, 0, bMsgLogin, offset, 32);
        offset += 32;

        System.arraycopy(bPhoneNum, 0, bMsgLogin, offset, 18);
        offset += 18;

        int modelLength = bDeviceName.length;
        bMsgLogin[offset] = (byte) (modelLength >> 24);
        offset++;
        bMsgLogin[offset] = (byte) (modelLength >> 16);
        offset++;
        bMsgLogin[offset] = (byte) (modelLength >> 8);
        offset++;
        bMsgLogin[offset] = (byte) modelLength;
        offset++;

        System.arraycopy(bDeviceName, 0, bMsgLogin, offset, modelLength);
        offset += modelLength;

        int bPackageNameLength = bPackageName.length;
        bMsgLogin[offset] = (byte) (bPackageNameLength >> 24);
        offset++;
        bMsgLogin[offset] = (byte) (bPackageNameLength >> 16);
        offset++;
        bMsgLogin[offset] = (byte) (bPackageNameLength >> 8);
        offset++;
        bMsgLogin[offset] = (byte) (bPackageNameLength);
        offset++;

        System.arraycopy(bPackageName, 0, bMsgLogin, offset, bPackageNameLength);
        offset += bPackageNameLength;

        int bNetTypeLength = bNetType.length;
        bMsgLogin[offset] = (byte) (bNetTypeLength >> 24);
        offset++;
        bMsgLogin[offset] = (byte) (bNetTypeLength >> 16);
        offset++;
        bMsgLogin[offset] = (byte) (bNetTypeLength >> 8);
        offset++;
        bMsgLogin[offset] = (byte) bNetTypeLength;
        offset++;

        System.arraycopy(bNetType, 0, bMsgLogin, offset, bNetTypeLength);
        offset += bNetTypeLength;

        //用户UID
        int userIdLength = bUserId == null ? 0 : bUserId.length;
        bMsgLogin[offset] = (byte) (userIdLength >> 24);
        offset++;
        bMsgLogin[offset] = (byte) (userIdLength >> 16);
        offset++;
        bMsgLogin[offset] = (byte) (userIdLength >> 8);
        offset++;
        bMsgLogin[offset] = (byte) (userIdLength);
        offset++;

        if (userIdLength > 0) {
            System.arraycopy(bUserId, 0, bMsgLogin, offset, userIdLength);
        }
        offset += userIdLength;

        System.arraycopy(bSalt, 0, bMsgLogin, offset, 32);
        offset += 32;

        System.arraycopy(bAdd, 0, bMsgLogin, offset, 16);
        offset += 16;

        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        bMsgLogin[offset] = 0;
        offset++;
        sendMessage(bMsgLogin);
    }

    public void sendRaw(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] bytes = new byte[data.length + 2 + 4 + 2 + 4];

        int offset = 0;

        bytes[offset] = 0;
        offset++;
        bytes[offset] = 48;
        offset++;

        int length = bytes.length - 2 - 4;
        bytes[offset] = (byte) (length >> 24);
        offset++;
        bytes[offset] = (byte) (length >> 16);
        offset++;
        bytes[offset] = (byte) (length >> 8);
        offset++;
        bytes[offset] = (byte) (length);
        offset++;

        bytes[offset] = (byte) (0);
        offset++;
        bytes[offset] = (byte) (0x0080);
        offset++;

        int extend = data.length;
        bytes[offset] = (byte) (extend >> 24);
        offset++;
        bytes[offset] = (byte) (extend >> 16);
        offset++;
        bytes[offset] = (byte) (extend >> 8);
        offset++;
        bytes[offset] = (byte) (extend);
        offset++;

        System.arraycopy(data, 0, bytes, offset, data.length);
        offset += data.length;

        sendMessage(bytes);
    }

    public void sendWaitMessage() {
        Logger.debug("send wait message to server");
        byte[] bMessageWait = new byte[0];
        sendMessage(bMessageWait);
    }

    public void sendNoWaitMessage() {
        Logger.debug("send no wait message to server");
        byte[] bMessageWait = new byte[0];
        sendMessage(bMessageWait);
    }

    public void sendImStatus(boolean isOpen) {
        Logger.debug("sendIMStatus isOpen = " + isOpen);
        int status = isOpen ? 256 : 257;
        int offset = 0;
        byte [] bData = new byte[1+1+2];
        bData[offset] = 0;
        offset ++;
        bData[offset] = 106;
        offset ++;
        bData[offset] = (byte)(status >> 8);
        offset++;
        bData[offset] = (byte)status;
        offset++;
        sendFramed(bData, bData.length);
    }

    private void sendFramed(byte[] bData, int offset) {
        byte [] buf = new byte[offset + 2 + 4];
        int off = 0;
        buf[off++] = 0;
        buf[off++] = 48;

        int nLen = offset;
        buf[off++] = (byte)(nLen >> 24);
        buf[off++] = (byte)(nLen >> 16);
        buf[off++] = (byte)(nLen >> 8);
        buf[off++] = (byte)nLen;

        System.arraycopy(bData, 0, buf, off, nLen);
        off += nLen;

        sendMessage(buf);
    }
    public void sendOpenCamera(boolean on) {
        Logger.debug("send open camera message to server : " +  on);
        byte[] bytes = new byte[1 + 1 + 2 + 2 + 4 + 2];
        int offset = 0;

        bytes[offset] = 0;
        offset++;
        bytes[offset] = 48;
        offset++;

        int length = bytes.length - 1 - 1 - 4;
        bytes[offset] = (byte) (length >> 24);
        offset++;
        bytes[offset] = (byte) (length >> 16);
        offset++;
        bytes[offset] = (byte) (length >> 8);
        offset++;
        bytes[offset] = (byte) (length);
        offset++;

        int cmd = on ? 60 : 59;
        bytes[offset] = (byte) (cmd >> 8);
        offset++;
        bytes[offset] = (byte) cmd;
        offset++;

        bytes[offset] = (byte) (0);
        offset++;
        bytes[offset] = (byte) (0);
        offset++;
        bytes[offset] = (byte) (0);
        offset++;
        bytes[offset] = (byte) (0);
        offset++;

        sendMessage(bytes);
    }

    public void sendHeartbeat() {
        Logger.debug("send heartbeat to server");
        byte[] bMessageWait = new byte[0];
        sendMessage(bMessageWait);

    }

    public void sendAudioDetectResult(byte audiopath, byte result) {
        Logger.debug("sendAudioDetectResult path:" + audiopath + " mode:" + result);
        byte[] bData = new byte[6];
        int offset = 0;
        bData[offset] = (byte) (0x0);
        offset++;
        bData[offset] = (byte) (0x09);
        offset++;
        bData[offset] = audiopath;
        offset++;
        bData[offset] = result;
        offset++;
        bData[offset] = 0x00;
        offset++;
        bData[offset] = 0x00;
        offset++;
        sendMessage(bData);
    }

    public void sendData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        byte[] bData = new byte[data.length + 6];

        int offset = 0;

        bData[offset] = 0;
        offset++;
        bData[offset] = 48;
        offset++;

        int len = data.length;
        bData[offset] = (byte) (len >> 24);
        offset++;
        bData[offset] = (byte) (len >> 16);
        offset++;
        bData[offset] = (byte) (len >> 8);
        offset++;
        bData[offset] = (byte) (len);
        offset++;

        System.arraycopy(data, 0, bData, offset, len);
        offset += len;

        sendMessage(bData);
    }

    public void sendAck(int count) {
        byte[] bData = new byte[0];
        sendMessage(bData);
    }

    public void sendSharedScreenReturn(short sid) {
        Logger.debug("send return message for sharedscreen :" + sid);
        byte[] bMessageWait = new byte[0];
        sendMessage(bMessageWait);
    }

    public void sendToggleVideo(boolean open) {
        Logger.debug("sendToggleVideoMsg :" + open);
        int type = open ? 0x90 : 0x91;
        byte[] bMessageWait = new byte[0];
        sendMessage(bMessageWait);
    }

    @Override
    protected boolean receiveData(InputStream inputStream) throws IOException {
        synchronized (inputStream) {
            Logger.debug("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
            short wMsgType;
            byte[] bMsgType = new byte[2];
            byte[] bLength = new byte[4];
            if (!readFully(inputStream, bMsgType, 2)) {
                return false;
            }
            DeviceInfoUtils deviceInfoUtils = new DeviceInfoUtils();
            wMsgType = deviceInfoUtils.bytesToShort(bMsgType, 0);
            Logger.debug("Incoming ServerMessage Type is:" + wMsgType);
            switch (wMsgType) {
                // login result
                case 2: {
                    Logger.debug("TYPE_SERVER_RETURN_CLIENT_LOGIN");
                    if (!readFully(inputStream, bLength, 4)) {
                        return false;
                    }
                    int nLoginData = deviceInfoUtils.bytesToInt(bLength, 0);
                    byte[] bServerLoginResult = new byte[2];
                    if (!readFully(inputStream, bServerLoginResult, 2)) {
                        return false;
                    }
                    short wServerLoginResult = deviceInfoUtils.bytesToShort(bServerLoginResult, 0);
                    nLoginData -= 2;
                    Logger.debug("Incoming ServerMessage result is:" + wServerLoginResult);

                    String provider = null;
                    String provider_ip = null;
                    short scheme = -1;
                    short os_type = -1;

                    switch (wServerLoginResult) {
                        // a provider was assigned
                        case 3: {
                            byte[] bProviderId = new byte[16];
                            if (!readFully(inputStream, bProviderId, 16)) {
                                return false;
                            }

                            provider = new String(bProviderId).trim();
                            Logger.debug("Incoming ServerMessage provider is:" + provider);

                            nLoginData -= 16;

                            byte[] bDeviceId = new byte[50];
                            if (!readFully(inputStream, bDeviceId, 50)) {
                                Logger.debug("read provider ip error return.");
                                return false;
                            }
                            nLoginData -= 50;
                            byte nDeviceType = bDeviceId[0];
                            provider_ip = (new String(bDeviceId, 1, 49)).trim();
                            provider_ip = provider_ip.split("%")[0];
                            Logger.debug("Incoming ServerMessage provider ip" + provider_ip);
                            byte[] bScheme = new byte[2];
                            if (!readFully(inputStream, bScheme, 2)) {
                                return false;
                            }
                            scheme = deviceInfoUtils.bytesToShort(bScheme, 0);
                            Logger.debug("ScreenShot Capture Scheme is " + scheme);
                            nLoginData -= 2;

                            byte[] bOsType = new byte[2];
                            if (!readFully(inputStream, bOsType, 2)) {
                                return false;
                            }
                            os_type = deviceInfoUtils.bytesToShort(bOsType, 0);
                            Logger.debug("Provider OS Type is " + os_type);

                            nLoginData -= 2;

                            byte[] bReserved = new byte[4];
                            if (!readFully(inputStream, bReserved, 4)) {
                                return false;
                            }
                            nLoginData -= 4;
                            break;
                        }
                        default:
                            break;
                    }

                    if (nLoginData > 0) {
                        if (!skipBytes(inputStream, nLoginData)) {
                            return false;
                        }
                    }
                    postLoginResult(wServerLoginResult, provider, provider_ip, scheme, os_type);

                    break;
                }
                // audio path and video state
                case 12: {
                    byte[] bPath = new byte[1];
                    if (!readFully(inputStream, bPath, 1)) {
                        return false;
                    }
                    byte path = bPath[0];
                    Logger.debug("Incoming ServerMessage path is:" + path);
                    byte[] bMode = new byte[1];
                    if (!readFully(inputStream, bMode, 1)) {
                        Logger.debug("read provider ip error return.");
                        return false;
                    }
                    byte mode = bMode[0];
                    Logger.debug("Incoming ServerMessage mode is:" + mode);
                    if (path == 1) {
                        postVideoState(mode != 0);
                    }
                    break;
                }
                case 44: {
                    onError(16);
                    break;
                }
                case 58: {
                    if (!readFully(inputStream, bLength, 4)) {
                        return false;
                    }
                    int nSkip = deviceInfoUtils.bytesToInt(bLength, 0);
                    if (nSkip > 0 && !skipBytes(inputStream, nSkip)) {
                        return false;
                    }
                    onError(18);
                    break;
                }
                // company server address
                case 68: {
                    byte[] bCode = new byte[2];
                    if (!readFully(inputStream, bCode, 2)) {
                        return false;
                    }
                    short code = deviceInfoUtils.bytesToShort(bCode, 0);
                    byte[] bServerIp = new byte[50];
                    if (!readFully(inputStream, bServerIp, 50)) {
                        Logger.debug("read company server ip error return.");
                        return false;
                    }
                    byte nIpType = bServerIp[0];
                    String serverIp = (new String(bServerIp, 1, 49)).trim().split("%")[0];
                    Logger.debug("Incoming company server ip" + serverIp);
                    postServerIp(code, serverIp);
                    break;
                }
                case 69: {
                    Logger.debug("get 0x45 -> " + System.currentTimeMillis());
                    onError(6);
                    break;
                }
                case 70: {
                    onError(5);
                    break;
                }
                case 75: {
                    onError(9);
                    break;
                }
                // remote capabilities
                case 77: {
                    if (!readFully(inputStream, bLength, 4)) {
                        return false;
                    }
                    int nRemoteData = deviceInfoUtils.bytesToInt(bLength, 0);
                    byte[] bInputMethod = new byte[2];
                    if (!readFully(inputStream, bInputMethod, 2)) {
                        return false;
                    }
                    nRemoteData -= 2;
                    short remoteInputType = deviceInfoUtils.bytesToShort(bInputMethod, 0);
                    Logger.debug("support remote inputmethod : " + remoteInputType);
                    byte[] bGraphicScale = new byte[2];
                    if (!readFully(inputStream, bGraphicScale, 2)) {
                        return false;
                    }
                    nRemoteData -= 2;
                    short graphicScale = deviceInfoUtils.bytesToShort(bGraphicScale, 0);
                    Logger.debug("support graphic scaled");
                    if (!readFully(inputStream, bLength, 4)) {
                        return false;
                    }
                    int maxRemoteSize = deviceInfoUtils.bytesToInt(bLength, 0);
                    nRemoteData -= 4;
                    if (nRemoteData > 0 && !skipBytes(inputStream, nRemoteData)) {
                        return false;
                    }
                    postRemoteInfo(remoteInputType, graphicScale, maxRemoteSize);
                    break;
                }
                case 79: {
                    Logger.debug("TYPE_INPUT_METHOD_STRING");
                    if (!readFully(inputStream, bLength, 4)) {
                        return false;
                    }
                    int nInputLength = deviceInfoUtils.bytesToInt(bLength, 0);
                    byte[] bInput = readBytes(inputStream, nInputLength);
                    if (bInput == null) {
                        return false;
                    }
                    postInputMethod(new String(bInput));
                    break;
                }
                case 80: {
                    Logger.debug(" TYPE_PROVIDER_LEAVE");
                    onError(14);
                    break;
                }
                case 128: {
                    Logger.debug("TYPE_SERVER_RETURN_CLIENT_VOICE");
                    if (!readFully(inputStream, bLength, 4)) {
                        return false;
                    }
                    int nVoiceLength = deviceInfoUtils.bytesToInt(bLength, 0);
                    byte[] bVoiceData = readBytes(inputStream, nVoiceLength);
                    if (bVoiceData == null) {
                        return false;
                    }
                    postVoiceData(bVoiceData);
                    break;
                }
                case 146: {
                    onError(10);
                    break;
                }
                case 156: {
                    onError(15);
                    break;
                }
                case 161: {
                    onError(8);
                    break;
                }
                // server switch notice with the new address and port
                case 516: {

                    short nRetSize = 50;
                    byte[] bServerIp = new byte[nRetSize];
                    if (!readFully(inputStream, bServerIp, nRetSize)) {
                        return false;
                    }
                    byte nIpType = bServerIp[0];
                    String ip = (new String(bServerIp, 1, nRetSize - 1)).trim();
                    String[] ips = ip.split("%");
                    ip = ips[0];
                    Logger.debug("Incoming ServerMessage providerIp is:" + ip);
                    byte[] bsrvPort = new byte[2];
                    if (!readFully(inputStream, bsrvPort, 2)) {
                        Logger.debug("read provider ip error return.");
                        return false;
                    }
                    short nPort = deviceInfoUtils.bytesToShort(bsrvPort, 0);
                    int nPort1 = deviceInfoUtils.unsignedShort(nPort);
                    Logger.debug("server return providerip:" + ip + " port:" + nPort1);

                    postProviderIp(ip, nPort1);
                    break;
                }

                default: {
                    Logger.error("Receive Message Type Error:" +wMsgType);
                    handleUnknownType(inputStream);
                    break;
                }
            }
            return true;
        }
    }

    private byte[] readBytes(InputStream inputStream, int length) throws IOException {
        if (length < 0) {
            return null;
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (!readFully(inputStream, chunk, n)) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private boolean skipBytes(InputStream inputStream, int length) throws IOException {
        byte[] chunk = new byte[Math.min(Math.max(length, 0), 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (!readFully(inputStream, chunk, n)) {
                return false;
            }
            remaining -= n;
        }
        return true;
    }

    @Override
    protected void onError(int errorType) {
        handler.obtainMessage(errorType).sendToTarget();
    }

    private void postVoiceData(byte[] buffer) {
        Message message = handler.obtainMessage(4);
        message.obj = buffer;
        message.sendToTarget();
    }

    private void postLoginResult(short result, String provider, String
            providerIp, short scheme, short osType) {
        Message message = handler.obtainMessage(3);
        Bundle bundle = new Bundle();
        bundle.putShort("result", result);
        if (provider != null) {
            bundle.putString("provider", provider);
        }
        if (providerIp != null) {
            bundle.putString("provider_ip", providerIp);
        }
        if (scheme != -1) {
            bundle.putShort("scheme", scheme);
        }
        if (osType != -1) {
            bundle.putShort("os_type", osType);
        }

        message.setData(bundle);
        message.sendToTarget();
    }

    private void postRemoteInfo(int remoteInputType, int graphicScale, int maxRemoteSize){
        Message message = handler.obtainMessage(7);
        Bundle bundle = new Bundle();
        bundle.putInt("remote_inputmethod", remoteInputType);
        bundle.putInt("graphic_scale", graphicScale);
        bundle.putInt("remote_max_size", maxRemoteSize);
        message.setData(bundle);
        message.sendToTarget();
    }

    private void postInputMethod(String inputMethodType) {
        Message message = handler.obtainMessage(11);
        message.obj = inputMethodType;
        message.sendToTarget();
    }

    private void postProviderIp(String ip, int port) {
        Message message = handler.obtainMessage(12);
        message.obj = ip;
        message.arg1 = port;
        message.sendToTarget();
    }

    private void postVideoState(boolean videoState) {
        Message message = handler.obtainMessage(13);
        message.arg1 = videoState ? 1 : 0;
        message.sendToTarget();
    }

    private void postServerIp(short code, String ip) {
        Message message = handler.obtainMessage(17);
        message.obj = ip;
        message.arg1 = code;
        message.sendToTarget();
    }
}
