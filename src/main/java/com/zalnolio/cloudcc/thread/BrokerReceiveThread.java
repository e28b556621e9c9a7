package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

public class BrokerReceiveThread extends ReceiveThread {

    public BrokerReceiveThread(SocketClient service) {
        super(service);

        setName("CCHelperBrokerReceiveThread");
    }
}
