package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

public class ServerReceiveThread extends ReceiveThread {

    public ServerReceiveThread(SocketClient service) {
        super(service);

        setName("CCHelperServerReceiveThread");
    }

}
