package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

import java.io.IOException;

public class ReceiveThread extends LoopThread {
    private SocketClient service;

    public ReceiveThread(SocketClient service) {
        this.service = service;

        setDaemon(true);
    }

    @Override
    public void step() throws IOException {
        synchronized (this) {
            if (service != null) {
                service.receiveCommand();
            }
        }
    }
}
