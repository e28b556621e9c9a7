package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.UdpClient;

public class ServerUdpReceiveThread extends LoopThread {
    private UdpClient receiver;

    public ServerUdpReceiveThread(UdpClient receiver) {
        this.receiver = receiver;

        setDaemon(true);
        setName("CCHelperServerUdpReceiveThread");
    }

    @Override
    public void step() {
        synchronized (this) {
            if (receiver != null) {
                receiver.receiveCommand();
            }
        }
    }

}
