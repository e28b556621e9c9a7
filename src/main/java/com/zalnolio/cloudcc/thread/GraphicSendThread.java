package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.video.ScreenStreamer;
import com.zalnolio.cloudcc.video.StreamConfig;
import com.zalnolio.cloudcc.video.VideoClient;

public class GraphicSendThread extends LoopThread {
    private ScreenStreamer sender;

    public GraphicSendThread(VideoClient client, StreamConfig config) {
        setDaemon(true);
        setName("CCHelperGraphicSendThread");

        sender = new ScreenStreamer(client, config);
    }

    @Override
    public void stopRunning() {
        sender.stop();

        super.stopRunning();
    }

    @Override
    public void step() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sender.start();
    }
}
