package com.zalnolio.cloudcc.video;

/**
 * <p>
 * 屏幕共享的参数：缩小倍数和最大边长（像素，不大于0时不限）
 * </p>
 */
public class StreamConfig {
    private int scale;
    private int maxSize;

    public StreamConfig(int scale, int maxSize) {
        this.scale = scale < 1 ? 1 : scale;
        this.maxSize = maxSize;
    }

    public int getScale() {
        return scale;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
