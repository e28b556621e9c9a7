/*
 * Process-wide singleton holding a running flag and a Context, plus two static file converters.
 * start() and stop() only flip the flag, which AmrStreamer's recording and playback loops poll as
 * their stop condition. decodeAmrFile streams its input through android.media.AmrInputStream into
 * the output file; encodeToAmrFile delegates to AmrEncoder.pcm2Amr above Lollipop and otherwise
 * encodes in 320-byte chunks. Both converters print exceptions and return false on open or read
 * failures, true otherwise.
 */
package com.solmevia.audio;

import android.content.Context;
import android.media.AmrInputStream;
import android.os.Build;

import com.bambuser.broadcaster.AmrEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioController {

    private Context context;

    /**
     * Set by start() and cleared by stop(); AmrStreamer's loops keep running only while it is
     * true.
     */
    private boolean running = false;

    /**
     * Created eagerly when the class loads; getInstance returns this same object on every call.
     */
    public static AudioController INSTANCE = new AudioController();

    private AudioController() {

    }

    public static AudioController getInstance() {
        return INSTANCE;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
    
    /**
     * Copies every chunk AmrInputStream yields into the output file; a failed write is only
     * printed and the loop moves to the next chunk, so the result can still be true.
     */
    public static Boolean decodeAmrFile(String amrFilePath, String outPutPath)
    {
        
        try
        {
            File amrFile = new File(amrFilePath);
            File wavFile = new File(outPutPath);
            FileInputStream fis = new FileInputStream(amrFile);
            FileOutputStream fos = new FileOutputStream(wavFile);
            fos.write(new byte[]{});
            byte[] b = new byte[2560];
            AmrInputStream amrInputStream = new AmrInputStream(fis);
            int num = 0;
            // The loop ends when read returns 0 or -1.
            while((num = amrInputStream.read(b, 0, b.length)) > 0)
                {
                     try {
                    fos.write(b, 0, num);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
            amrInputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    public static Boolean encodeToAmrFile(String wavePath, String outPutPath)
    {
        AmrEncoder amrEncoder = new AmrEncoder();
        // Above API 21 the result of pcm2Amr is returned directly and the chunk loop below is
        // skipped.
        if(android.os.Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP)
            return AmrEncoder.pcm2Amr(wavePath, outPutPath);
        try
        {
            File amrFile = new File(wavePath);
            File wavFile = new File(outPutPath);
            FileInputStream fis = new FileInputStream(amrFile);
            FileOutputStream fos = new FileOutputStream(wavFile);
            fos.write(new byte[]{});
            byte[] bIn = new byte[2560];
            byte[] bOut = new byte[1280];
            int num = -1;
            // Reads at most 320 bytes (160 samples) per step and passes the actual count, so a
            // short final read is encoded as it is.
            while((num = fis.read(bIn, 0, 320)) > 0)
            {
                int encodedL = amrEncoder.encodeInJavaCode(bIn, 0, num, bOut, 0);
                
                try {
                    fos.write(bOut,0, encodedL);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Every exit of the chunk path calls finalize on the encoder, whether
                    // conversion succeeds or fails.
                    amrEncoder.finalize();
                    return false;
                }
            }
            fis.close();
            fos.close();
            amrEncoder.finalize();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            amrEncoder.finalize();
            return false;
            
        } catch (IOException e) {
            e.printStackTrace();
            amrEncoder.finalize();
            return false;
        }
        return true;
    }
}
