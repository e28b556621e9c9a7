/*
 * Process-wide singleton that drives a UdpClient handshake with a server and reports the outcome
 * as broadcasts restricted to the app's package. After init(), connectServer() signs and connects.
 * When the client reports it is connected, a receive thread starts, a hello is sent up to three
 * times one second apart, and a five-second timeout is armed. Success is broadcast only when both
 * a hello response and the provider's NAT address arrive while that timeout is still pending.
 * Otherwise the timeout, a failed provider detect or a connect failure is broadcast instead.
 * Received audio goes to the listener.
 */
package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.audio.AudioController.AudioDataListener;
import com.zalnolio.cloudcc.thread.ServerUdpReceiveThread;
import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

public class UdpManager implements UdpClient.UdpCallback {

    private static UdpManager instance;

    private UdpClient udpClient;

    private Logger2 logger = Logger2.getInstance();

    private ServerUdpReceiveThread receiveThread;

    private AudioDataListener listener;

    private Context context;

    /**
     * Counts the hellos sent in the current handshake; onServerConnected sets it back to 0.
     */
    private int helloCount = 0;

    /**
     * Success needs both this flag and natAddressReady, whichever arrives first.
     */
    private boolean udpReady = false;

    private boolean natAddressReady = false;

    /**
     * Message 0 sends the next hello and message 1 is the handshake deadline. Whether message 1 is
     * still queued serves throughout as the "handshake in progress" test.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                sendServerHello();
                break;
            case 1:
                handleTimeout();
                break;
            }
        }
    };

    private UdpManager() {

    }

    private void sendServerHello() {
        logger.logDebug("sendServerHello--->" + helloCount);
        // Counts 0, 1 and 2 each send a hello and re-arm, so hellos go out at 0 s, 1 s and 2 s.
        // The run at 3 s finds count 3 and ends the chain.
        if (helloCount < 3) {
            if (udpClient != null) {
                udpClient.sendServerHello();
            }
            // The count rises even when udpClient is null, so the chain still ends after three
            // rounds.
            helloCount++;
            handler.sendEmptyMessageDelayed(0, 1 * 1000);
        }
    }

    private void handleTimeout() {
        sendRespondTimeoutBroadcast();
    }

    private void sendRespondTimeoutBroadcast() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_respond_timeout");
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void sendConnectFailedBroadcast() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_connect_failed");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void sendSuccessBroadcast() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_success");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void sendDisconnectBroadcast() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_server_udp_disconnect");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static UdpManager getInstance() {
        synchronized (UdpManager.class) {
            if (instance == null) {
                instance = new UdpManager();
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        udpClient = new UdpClient();
        udpClient.setCallback(this);
    }

    public void release() {
        if (udpClient != null) {
            // The callback is cleared before reset, so this manager is no longer registered when
            // the client disconnects.
            udpClient.setCallback(null);
        }
        reset();
        this.context = null;
        this.udpClient = null;
    }

    public void reset() {
        this.listener = null;
        // Removing both message kinds cancels pending hellos and the deadline, so no timeout
        // broadcast fires after a reset.
        this.handler.removeMessages(0);
        handler.removeMessages(1);
        stopReceiveThread();
        if (udpClient != null) {
            udpClient.disconnect();
        }
    }

    public void connectServer(String serverIp) {
        if (TextUtils.isEmpty(serverIp)) {
            logger.logError("Udp connectServer serverIp is empty");
            sendConnectFailedBroadcast();
            return;
        }
        // Without init() nothing is sent and nothing is broadcast. The signature combines the
        // context with CCHelperService.userId.
        if (udpClient != null && context != null) {
            String signature = new DeviceInfoUtils().buildSignature(context, CCHelperService.userId);
            udpClient.connectServer(serverIp, signature);
        }
    }

    public void sendData(byte[] data) {
        if (udpClient != null) {
            udpClient.sendCommand(data);
        }
    }

    public void setListener(AudioDataListener listener) {
        this.listener = listener;
    }

    public void setProviderNatAddress(String address, int port) {
        logger.logDebug("setProviderNatAddress--->" + address + " -->" + port);
        if (udpClient != null) {
            udpClient.setupCommandHeader(address, (short) port);
        }
        // If the hello was already answered and the deadline is pending, success is broadcast now.
        // If the hello is still awaited, the address is remembered. If no deadline is pending,
        // only the command header changes.
        if (udpReady && handler.hasMessages(1)) {
            handler.removeMessages(1);
            sendSuccessBroadcast();
        } else if (handler.hasMessages(1)) {
            natAddressReady = true;
        }
    }

    public void onProviderDetectResult(boolean succeeded) {
        logger.logDebug("provider udp detect result:" + succeeded);
        // A successful detect does nothing here; only a failure while the deadline is pending ends
        // the handshake.
        if (!succeeded && handler.hasMessages(1)) {
            handler.removeMessages(1);
            sendConnectFailedBroadcast();
        }
    }

    private void startReceiveThread() {
        logger.logDebug("stat udp receive thread");
        stopReceiveThread();
        if (udpClient != null) {
            receiveThread = new ServerUdpReceiveThread(udpClient);
            receiveThread.start();
        }
    }

    private void stopReceiveThread() {
        logger.logDebug("stop udp receive thread");
        // Only a thread that is still running is told to stop. The reference is dropped either way
        // so a new thread can take its place.
        if (receiveThread != null && receiveThread.isAlive() && !receiveThread.isStopped()) {
            receiveThread.stopRunning();
        }
        receiveThread = null;
    }

    @Override
    public void onServerConnected() {
        logger.logDebug("Udp server connected");
        // Each connection restarts the handshake: the counter and flags are cleared and stale
        // messages removed before the first hello and the deadline are queued again.
        helloCount = 0;
        udpReady = false;
        natAddressReady = false;
        startReceiveThread();
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessageDelayed(1, 5 * 1000);
    }

    @Override
    public void onServerConnectFailed() {
        logger.logDebug("Udp server connect failed");
        sendConnectFailedBroadcast();
    }

    @Override
    public void onSocketError() {
        logger.logDebug("Udp socket exception");
        sendDisconnectBroadcast();
    }

    @Override
    public void onDataReceived(byte[] data) {
        if (listener != null) {
            listener.onAudioData(data);
        }
    }

    @Override
    public void onServerHelloResponse() {
        // Only the first response inside the window counts. Removing message 0 stops the remaining
        // hello retries.
        if (!udpReady && handler.hasMessages(1)) {
            handler.removeMessages(0);
            udpReady = true;
            if (natAddressReady) {
                handler.removeMessages(1);
                sendSuccessBroadcast();
            }
        }
    }

}
