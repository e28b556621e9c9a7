/*
 * Manages one point-to-point link to a provider through a ProviderChannel and reports the outcome
 * as broadcasts limited to this app. init must run first: it stores the context and creates the
 * channel with this object as its listener. connectProvider then connects on port 8080. When the
 * channel reports the socket ready, a receive thread starts and a 5-second timeout is armed.
 * onTcpP2p turns that pending timeout into a success broadcast, while expiry broadcasts failure
 * and stops.
 */
package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.zalnolio.cloudcc.thread.ProviderReceiveThread;

/**
 * 点对点连接管理
 */
public class P2pManager extends BaseTransport implements ProviderChannel.ProviderListener {

    private static P2pManager instance;
    /**
     * Message 0 is the connect timeout and message 1 the success signal, so both outcomes are
     * decided in this handler's single queue.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    onConnectTimeout();
                    break;
                case 1:
                    broadcastSuccess();
                    break;
            }
        }
    };

    private P2pManager() {
    }

    private void onConnectTimeout() {
        broadcastFailed();
        stop();
    }

    /**
     * 广播p2p成功
     */
    private void broadcastSuccess() {
        // context is null before init and after release, so broadcasts are dropped then.
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_tcp_p2p_success");
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * 广播p2p失败
     */
    private void broadcastFailed() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_tcp_p2p_failed");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * 广播p2p断开
     */
    private void broadcastDisconnected() {
        if (context != null) {
            Intent intent = new Intent("com.zalnolio.cloudcc.action_tcp_p2p_disconnected");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static P2pManager getInstance() {
        // Locking on the class means concurrent first calls create only one instance.
        synchronized (P2pManager.class) {
            if (instance == null) {
                instance = new P2pManager();
            }
            return instance;
        }
    }

    /**
     * 连接provider
     * @param providerIp provider ip
     */
    public void connectProvider(String providerIp) {
        Logger.info("connectProvider:" + providerIp);
        // A null or empty IP broadcasts failure at once, without touching the channel.
        if (TextUtils.isEmpty(providerIp)) {
            Logger.error("connectProvider providerIp is null");
            broadcastFailed();
        } else {
            // Before init the connection is null, so the call does nothing and sends no broadcast.
            if (connection != null) {
                connection.connect(providerIp, 8080);
            }
        }
    }

    /**
     * 发送数据
     * @param data 数据
     */
    public void sendData(byte[] data) {
        if (connection != null) {
            ((ProviderChannel)connection).sendVoice(data);
        }
    }

    public void init(Context context) {
        this.context = context;
        this.connection = new ProviderChannel();
        ((ProviderChannel)connection).setListener(this);
    }

    public void release() {
        if (connection != null) {
            ((ProviderChannel)connection).setListener(null);
        }
        // Removes a pending timeout so it cannot broadcast failure after release.
        if (handler != null) {
            handler.removeMessages(0);
        }
        stop();
        connection = null;
        context = null;
    }

    protected void startConnection() {
        // Any earlier receive thread is released before a new one is made for the channel.
        releaseReceiver();
        if (connection != null) {
            receiver = new ProviderReceiveThread(connection);
            receiver.start();
        }
    }

    @Override
    public void onSocketReady() {
        startConnection();
        if (handler != null) {
            // Arms the 5000 ms timeout; unless onTcpP2p arrives first, onConnectTimeout broadcasts
            // failure and calls stop().
            handler.sendEmptyMessageDelayed(0, 5000L);
        }
    }

    @Override
    public void onSocketClosed() {
        broadcastDisconnected();
    }

    @Override
    public void onTcpP2p() {
        // Success is signalled only while the timeout is pending; for example, ready at 0 ms and
        // onTcpP2p at 3000 ms swaps message 0 for 1, but at 6000 ms it is ignored.
        if (handler != null && handler.hasMessages(0)) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onVoice(byte[] data) {
        if (audioListener != null) {
            audioListener.onAudioData(data);
        }
    }

    @Override
    public void onSocketConnected() {
        // Handled like a timeout: failure broadcast, then stop().
        broadcastFailed();
        stop();
    }
}
