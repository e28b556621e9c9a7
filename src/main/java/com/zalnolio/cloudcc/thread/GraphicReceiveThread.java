package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.SocketClient;

public class GraphicReceiveThread extends ReceiveThread {

    public GraphicReceiveThread(SocketClient service) {
        super(service);

        setName("CCHelperGraphicReceiveThread");
    }

}
