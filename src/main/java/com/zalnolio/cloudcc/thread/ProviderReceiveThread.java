package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

public class ProviderReceiveThread extends ReceiveThread {

    public ProviderReceiveThread(SocketClient service) {
        super(service);

        setName("CCHelperProviderReceiveThread");
    }

}
