// Stand-in for the GIF library's drawable (pl.droidsonroids.gif), whose decoder is native code
// that can't load in a JVM. It shows the image's first frame (decoded by BitmapFactory) and reads
// the animation's length from the frame delays in the file; start and stop only mark it running.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Animatable {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap firstFrame;
    private final int duration;
    private boolean running;

    public GifDrawable(File file) throws IOException {
        this(readAll(new FileInputStream(file)));
    }

    public GifDrawable(String filePath) throws IOException {
        this(new File(filePath));
    }

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        this(readAll(assets.open(assetName)));
    }

    private GifDrawable(byte[] data) throws IOException {
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF image");
        }
        firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (firstFrame == null) {
            throw new IOException("GIF image can't be decoded");
        }
        duration = totalDelay(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Sums the frame delays (graphic control extensions) of a GIF file, in milliseconds. */
    private static int totalDelay(byte[] d) {
        int p = 13;
        if ((d.length > 10) && (d[10] & 0x80) != 0) {
            p += 3 * (1 << ((d[10] & 7) + 1)); // global colour table
        }
        int total = 0;
        while (p < d.length) {
            int block = d[p] & 0xFF;
            if (block == 0x21 && p + 1 < d.length) { // extension
                if ((d[p + 1] & 0xFF) == 0xF9 && p + 6 < d.length) {
                    total += ((d[p + 4] & 0xFF) | (d[p + 5] & 0xFF) << 8) * 10;
                }
                p = skipSubBlocks(d, p + 2);
            } else if (block == 0x2C && p + 9 < d.length) { // image
                int flags = d[p + 9] & 0xFF;
                p += 10;
                if ((flags & 0x80) != 0) {
                    p += 3 * (1 << ((flags & 7) + 1)); // local colour table
                }
                p = skipSubBlocks(d, p + 1); // LZW code size, then the data
            } else {
                break; // trailer or damaged data
            }
        }
        return total;
    }

    private static int skipSubBlocks(byte[] d, int p) {
        while (p < d.length && d[p] != 0) {
            p += (d[p] & 0xFF) + 1;
        }
        return p + 1;
    }

    /** Length of one pass of the animation in milliseconds. */
    public int getDuration() {
        return duration;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void recycle() {
        running = false;
        if (firstFrame != null) {
            firstFrame.recycle();
            firstFrame = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (firstFrame != null && !firstFrame.isRecycled()) {
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return firstFrame == null ? -1 : firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return firstFrame == null ? -1 : firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
