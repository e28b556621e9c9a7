/*
 * Records 8 kHz mono 16-bit PCM from the microphone in run(), encodes each read with AmrEncoder
 * and appends the encoded bytes to a file after the header bytes. The recording loop, the nested
 * playback thread and the MediaPlayer completion chain all poll AudioController's shared running
 * flag, so AudioController.stop() ends each of them. playbackThread reads 13-byte blocks from
 * inputStream, decodes them through AmrCodec into 320 bytes of PCM and writes them to an
 * AudioTrack. onCompletion chains MediaPlayer playback instead, writing the header and the next
 * 1024 bytes to a file and playing that file.
 */
package com.solmevia.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.bambuser.broadcaster.AmrEncoder;
import com.opaque.project.AmrCodec;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AmrStreamer extends Thread implements MediaPlayer.OnCompletionListener
{
    /**
     * Shared by recorder, track and the minimum-buffer query; at this rate 320 bytes of 16-bit
     * mono PCM is 160 samples, or 20 ms.
     */
    static final int SAMPLE_RATE = 8000;
    

    AudioRecord audioRecord = null;
    

    AmrEncoder encoder = null;
    
    final byte[] header = new byte[]
    {
    };
    
    private final int bufferSize = 256 ;
    
    private final int bufferMultiplier = 4 ;
    
    Thread playbackThread = new Thread()
    {
        @Override
        public void run()
        {
            Log.e("", "read and play.....");
            int mDecoder =  AmrCodec.nbInit();
            // The track buffer is SAMPLE_RATE * 2 * 2 = 32000 bytes, two seconds of 16-bit mono
            // audio at 16000 bytes per second.
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    SAMPLE_RATE * 2 * 2, AudioTrack.MODE_STREAM);
            audioTrack.play();
            // frame length per AMR frame type
            int[] len = {};
            byte[] block = new byte[13];
            byte[] decodeBlockAmr = new byte[320];
            byte[] tmpBlock = new byte[500];
            int f = 0;
            while (AudioController.getInstance().isRunning())
            {
                try
                {
                    inputStream.read(block);
                    Log.e("", "-num:"+f);
                    // The frame type sits in bits 3 to 6 of the first byte; the mask also removes
                    // sign bits from the signed byte, e.g. 0x3C >> 3 = 7, and 7 & 0xF = 7.
                    int l = block[0] >> 3 & 0xF;
                    // The frame type indexes the length table; a negative length skips decoding
                    // and playback for this block.
                    f = len[l];
                    if(f>=0)
                    {
                        System.arraycopy(block, 1, tmpBlock, 0,  f);
                        // The whole 13-byte block, header byte included, goes to the decoder, and
                        // its 320-byte output is what the track plays.
                        AmrCodec.nbDecode(mDecoder, block, 13, decodeBlockAmr, 320);
                        Log.e("", "outLen:"+0);
                        audioTrack.write(decodeBlockAmr, 0, 320);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                
            }
            audioTrack.stop();

        }
    };
    
    MediaPlayer mediaPlayer = null;
    
    private InputStream inputStream;
    
    private String playFilePath = "/sdcard/play.amr";
    
    AmrStreamer()
    {
    }
    
    @Override
    public void run()
    {
        encoder = new AmrEncoder();
        int buffer_size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.e("", "min:"+buffer_size);

        // Four times the larger of 2560 and the device minimum; with a minimum of 640 this is
        // max(2560, 640) * 4 = 10240 bytes.
        buffer_size = Math.max(2560, buffer_size) * 4;
        audioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE, 
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
                buffer_size);
        byte[] buffer = new byte[2560];
        byte[] outBuffer = new byte[1280];
        int num = 0;

        FileOutputStream fos = null;
        try {
            // The output file is opened before recording; if it cannot be created the recorder is
            // released and the thread ends without recording.
            fos = new FileOutputStream("/sdcard/test.amr");
            fos.write(header);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            audioRecord.release();
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        audioRecord.startRecording();
        while (AudioController.getInstance().isRunning())
        {
            // At most 320 bytes (20 ms) per pass; negative results are error codes and skip
            // encoding, while zero still reaches the encoder.
            num = audioRecord.read(buffer, 0, 320);
            if (num >=0)
            {
                // The encoder fills outBuffer from index 0 and returns the byte count, which
                // limits the file write below.
                int encoded = encoder.encodeInJavaCode(buffer, 0, num, outBuffer, 0);
                Log.e("", "read:"+num + ";encodeLength:"+encoded);
                try {
                    fos.write(outBuffer,0, encoded);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        audioRecord.stop();
        try {
            fos.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        Log.e("", "");
    }
    
    /**
     * Overwrites playFilePath with the header followed by data, then prepares a new player
     * synchronously and starts it; registering this object as completion listener makes each
     * finished chunk trigger the next.
     */
    private void playAudioData(byte data[]) throws IllegalArgumentException,
            IllegalStateException, IOException
    {
        Log.e("", "play width file");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        FileOutputStream fos = new FileOutputStream(playFilePath);
        fos.write(header);
        fos.write(data);
        fos.close();
        mediaPlayer.setDataSource(playFilePath);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }
    
    /**
     * Fills exactly length bytes, advancing total by each read's count; a read returning -1 adds
     * nothing and the loop calls read again.
     */
    private byte[] readBytes(int length) throws IOException
    {
        byte[] result = new byte[length];

        int total = 0;
        while (total < length)
        {
            int count = inputStream.read(result, total, length - total);
            if (count != -1)
            {
                total += count;
            }
        }
        return result;
    }

    @Override
    public void onCompletion(MediaPlayer arg0)
    {
        Log.e("", "onCompletion");
        // The finished player is stopped, released and cleared before playAudioData creates a
        // fresh one for the next 1024 bytes, which happens only while the controller is running.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        if (AudioController.getInstance().isRunning())
        {
            try
            {
                playAudioData(readBytes(1024));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }
}
