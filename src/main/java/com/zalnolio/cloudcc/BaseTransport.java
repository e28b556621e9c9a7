package com.zalnolio.cloudcc;

import android.content.Context;

import com.zalnolio.cloudcc.audio.AudioController.AudioDataListener;
import com.zalnolio.cloudcc.thread.ReceiveThread;

/**
 * <p>
 * TCP通道管理的基类：持有一个连接和读取它的线程
 * </p>
 */
public abstract class BaseTransport {
    protected Logger2 logger = Logger2.getInstance();

    protected Context context;

    protected SocketClient connection;

    protected ReceiveThread receiver;

    /**
     * Receives the voice data that arrives on the connection.
     */
    protected AudioDataListener audioListener;

    public void setListener(AudioDataListener listener) {
        this.audioListener = listener;
    }

    /**
     * Stops the receive thread, then closes the connection. The connection object is kept, so it
     * can connect again.
     */
    public void stop() {
        releaseReceiver();
        if (connection != null) {
            connection.close();
        }
    }

    protected void releaseReceiver() {
        if (receiver != null && !receiver.isStopped()) {
            receiver.stopRunning();
        }
        receiver = null;
    }
}
