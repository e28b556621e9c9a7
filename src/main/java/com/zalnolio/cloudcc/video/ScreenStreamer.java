package com.zalnolio.cloudcc.video;

import android.graphics.Bitmap;

import com.zalnolio.cloudcc.ScreenshotController;

import java.io.ByteArrayOutputStream;

/**
 * <p>
 * 截取当前界面，按配置缩小后以JPEG发送一帧
 * </p>
 * start sends one frame per call and must not run on the main thread, since the screenshot is
 * taken there; after stop it sends nothing.
 */
public class ScreenStreamer {
    private VideoClient client;
    private StreamConfig config;
    private volatile boolean stopped = false;

    public ScreenStreamer(VideoClient client, StreamConfig config) {
        this.client = client;
        this.config = config;
    }

    public void start() {
        ScreenshotController controller = ScreenshotController.getInstance();
        if (stopped || !controller.isReady()) {
            return;
        }
        Bitmap shot = controller.takeScreenshot();
        if (shot == null || stopped) {
            return;
        }
        int width = shot.getWidth() / config.getScale();
        int height = shot.getHeight() / config.getScale();
        int longest = Math.max(width, height);
        if (config.getMaxSize() > 0 && longest > config.getMaxSize()) {
            width = width * config.getMaxSize() / longest;
            height = height * config.getMaxSize() / longest;
        }
        Bitmap frame = Bitmap.createScaledBitmap(shot, Math.max(width, 1), Math.max(height, 1), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 60, out);
        client.sendFrame(out.toByteArray(), frame.getWidth(), frame.getHeight());
    }

    public void stop() {
        stopped = true;
    }
}
