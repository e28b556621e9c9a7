/*
 * Records speech in a bottom dialog, collects the recognized text and saves the recorded audio as
 * AMR files. Construction builds the window, configures the recognizer with the app key and starts
 * it right away. The callbacks this class implements switch among four panels (starting,
 * recording, recognizing and error) and run a one-second timer that stops recording at 15 seconds.
 * Text chunks build up in resultBuilder until a chunk is marked last; then the text, audio paths
 * and durations go to the listener and the dialog closes. Cancelling stops recognition and
 * suppresses the result.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceCreateJobDialog extends Dialog implements cn.yunzhisheng.b.b_2 {
	private Activity activity;
	private cn.yunzhisheng.b.a_2 recognizer;
	private Window window = null;
	private String appKey = "YOUR_APP_KEY";
	/**
	 * Cleared by startRecognition; partial results are appended to it until the last one arrives.
	 */
	private StringBuilder resultBuilder = new StringBuilder();
	/**
	 * Kept parallel to audioDurations: both get an entry only after an AMR file has been written.
	 */
	private ArrayList<String> audioPaths = new ArrayList<String>();
	private ArrayList<String> audioDurations = new ArrayList<String>();
	
	private LinearLayout quickSpeakRoot;
	private RelativeLayout initRoot;
	private RelativeLayout errorRoot;
	private RelativeLayout recognitionRoot;
	/**
	 * Last second count the timer showed; it is saved as the duration of each recorded clip.
	 */
	private int elapsedSeconds = 0;
	
	private TextView voiceMsg;

	private OnVoiceResultListener listener = null;
	
	// ticks once per second while recording
	private Handler timerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The next tick is queued before updateTimer runs, so when updateTimer stops at 15
			// seconds, removeMessages(0) in showRecognizingState also cancels that queued tick.
			Message message = timerHandler.obtainMessage();
			message.what = 0;
			message.arg1 = msg.arg1 + 1;
			elapsedSeconds = msg.arg1;
			timerHandler.sendMessageDelayed(message, 1000);
			updateTimer(msg.arg1);
		};
	}; 
	
	public VoiceCreateJobDialog(Activity activity, OnVoiceResultListener listener) {
		super(activity, R.style.dialog);
		this.setListener(listener);
		init(activity);
	}

	private void init(Activity activity) {
		this.activity = activity;
		this.setContentView(R.layout.dialog_voice_create_job);
		window = this.getWindow();
		android.view.WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		wl.width = CommonUtils.getScreenWidthMinusDp(this.activity, 0);
		wl.height = CommonUtils.dpToPx(250.0F);
		window.setAttributes(wl);
		bindViews();
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		// This replaces the identical listener set in bindViews. The cancelled flag stops the last
		// partial result from reaching the listener or closing the dialog again.
		this.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				stopRecognition();
				cancelled = true;
			}
		});
		
		recognizer = new cn.yunzhisheng.b.a_2(this.activity, appKey);
		recognizer.a("general");
		recognizer.a(this);
		recognizer.a(8000);
		recognizer.a(true);
		
		// Runs last, because showInitState needs the views bound above and the recognizer needs
		// the configuration above.
		startRecognition();
	}

	private void bindViews() {
		this.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				stopRecognition();
				cancelled = true;
			}
		});
		
		quickSpeakRoot = (LinearLayout)this.findViewById(R.id.dialog_quick_speak_root);
		initRoot = (RelativeLayout)this.findViewById(R.id.dialog_quick_init_root);
		errorRoot = (RelativeLayout)this.findViewById(R.id.dialog_quick_error_root);
		recognitionRoot = (RelativeLayout)this.findViewById(R.id.dialog_quick_recognition_root);
		
		voiceMsg = (TextView)this.findViewById(R.id.dialog_quick_voice_msg);
	}
	
	private void startRecognition() {
		resultBuilder.delete(0, resultBuilder.length());
		recognizer.a();
		showInitState();
	}
	
	private void stopRecognition() {
		recognizer.b();
		showRecognizingState();
	}
	
	private void showErrorState() {
		initRoot.setVisibility(View.INVISIBLE);
		quickSpeakRoot.setVisibility(View.INVISIBLE);
		errorRoot.setVisibility(View.VISIBLE);
		recognitionRoot.setVisibility(View.INVISIBLE);
	}
	
	private void hideAllStates() {
		initRoot.setVisibility(View.INVISIBLE);
		quickSpeakRoot.setVisibility(View.INVISIBLE);
		errorRoot.setVisibility(View.INVISIBLE);
		recognitionRoot.setVisibility(View.INVISIBLE);
	}
	
	private void showRecognizingState() {
		// Stopping the timer here ends the tick chain for every path that leaves recording: manual
		// stop, the 15-second limit and a null error.
		timerHandler.removeMessages(0);
		initRoot.setVisibility(View.INVISIBLE);
		quickSpeakRoot.setVisibility(View.INVISIBLE);
		errorRoot.setVisibility(View.INVISIBLE);
		recognitionRoot.setVisibility(View.VISIBLE);
	}
	
	private void showInitState() {
		initRoot.setVisibility(View.VISIBLE);
		quickSpeakRoot.setVisibility(View.INVISIBLE);
		errorRoot.setVisibility(View.INVISIBLE);
		recognitionRoot.setVisibility(View.INVISIBLE);
	}
	
	private void showRecordingState() {
		initRoot.setVisibility(View.INVISIBLE);
		quickSpeakRoot.setVisibility(View.VISIBLE);
		errorRoot.setVisibility(View.INVISIBLE);
		recognitionRoot.setVisibility(View.INVISIBLE);
		
		// The label resets to 0" and the first tick, carrying 1, fires one second later, so the
		// label counts 1", 2" and so on.
		updateTimer(0);
		elapsedSeconds = 0;
		Message message = timerHandler.obtainMessage();
		message.what = 0;
		message.arg1 = 1;
		timerHandler.sendMessageDelayed(message, 1000);
	}
	
	// recording stops on its own after 15 seconds
	private void updateTimer(int seconds) {
		voiceMsg.setText(seconds + "\"");
		if(seconds >= 15) {
			stopRecognition();
		}
	}
	
	/**
	 * Set only by the cancel listener; once true, results are dropped for the rest of this
	 * dialog's life.
	 */
	private boolean cancelled = false;
	
	@Override
	public void a() {
		showRecordingState();
	}

	@Override
	public void a( String partialResult, boolean isLastPartialResult ) {
		resultBuilder.append(partialResult);
		if (isLastPartialResult) {
			if(!cancelled) {
				String result = resultBuilder.toString().trim();
				// The result is delivered when the trimmed text is non-empty or at least one audio
				// file was saved, so a clip with no recognized text still reaches the listener.
				if (!"".equals(result) || !audioPaths.isEmpty()) {
					if(listener != null) {
						listener.onVoiceResult(result, audioPaths, audioDurations);
					}
				}
				// The dialog closes after the last result even when nothing was delivered, unless
				// it was cancelled.
				dismiss();
			}
		}
	}

	@Override
	public void a( int volume ) {
		Log.e("skyline2", "" + volume);
	}

	@Override
	public void b() {
		stopRecognition();
	}

	@Override
	public void a( cn.yunzhisheng.a.b_2 paramc ) {
		// A non-null argument stops the timer and shows the error panel; null stops the timer and
		// then hides every panel.
		if (paramc != null)
	    {
			timerHandler.removeMessages(0);
			showErrorState();
	    }else {
		showRecognizingState();
		hideAllStates();
	}
		
	}
	
	@Override
	public void b( cn.yunzhisheng.a.b_2 paramc ) {
		
	}
	
	// keeps every other 16-bit sample, converts the result to WAV and then to AMR
	@Override
	public void a( List<byte[]> recordingData )
	{
		Log.v("usc", "pro->recordingData=" + recordingData.size());
		
		// Uses the current time in milliseconds as the file name; for example 123.pcm leads to
		// 123.wav and 123.amr further down.
		String audioPcmPath = AppConstants.AUDIO_DIR + System.currentTimeMillis() + ".pcm";
		try {
			File file = new File(audioPcmPath);
			file.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(file);
			for (int i = 0; i < recordingData.size(); i++) {
				int chunkSize = recordingData.get(i).length;
				// Copies bytes j and j+1 and then skips two bytes. For an 8-byte chunk it copies
				// bytes 0–1 and 4–5; for a 6-byte chunk only bytes 0–1, because j = 4 fails 4 + 2
				// < 6.
				for (int j = 0; j + 2 < chunkSize; j += 4) {
					outputStream.write(recordingData.get(i), j, 2);
				}
			}
			outputStream.close();
			
			String audioWavPath = audioPcmPath.replace(".pcm", ".wav");
			convertPcmToWav(audioPcmPath, audioWavPath);
			
			String audioAmrPath = audioPcmPath.replace(".pcm", ".amr");
			com.solmevia.audio.AudioController.encodeToAmrFile(audioWavPath, audioAmrPath);
			// Both lists are updated only after encoding succeeds, so an exception leaves them
			// unchanged and still the same length.
			audioPaths.add(audioAmrPath);
			audioDurations.add(String.valueOf(elapsedSeconds));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void convertPcmToWav(String audioPcmPath, String audioWavPath) throws Exception {
		// The PCM file is read twice: once to total its length for the header, which comes before
		// the data, and once to copy it.
		int buffSize = 1024 * 4;
        FileInputStream in = new FileInputStream(audioPcmPath);
        FileOutputStream out = new FileOutputStream(audioWavPath);
        int totalAudioLen = 0;

        byte[] data = new byte[buffSize];
        int length = in.read(data);
        while (length != -1)
        {
            totalAudioLen += length;
            length = in.read(data);
        }
        in.close();

        WavHeader header = new WavHeader();
        // The RIFF size counts everything after its own 8-byte id and size fields: the 36
        // remaining header bytes plus the audio.
        header.riffSize = totalAudioLen + 36;
        header.fmtSize = 16;
        header.audioFormat = 1;
        header.numChannels = 1;
        header.bitsPerSample = 16;
        header.sampleRate = 8000;
        // For mono 16-bit audio, blockAlign = 1 × 16 / 8 = 2 bytes and byteRate = 2 × 8000 = 16000
        // bytes per second.
        header.blockAlign = (short) (header.numChannels * header.bitsPerSample / 8);
        header.byteRate = header.blockAlign * header.sampleRate;
        header.dataSize = totalAudioLen;
        
        byte[] h = header.toBytes();
    
        // toBytes writes four 4-byte tags, five ints and four shorts: 16 + 20 + 8 = 44 bytes.
        assert h.length == 44;
        out.write(h, 0, h.length);
        in = new FileInputStream(audioPcmPath);
        length = in.read(data);
        while (length != -1)
        {
            out.write(data, 0, length);
            length = in.read(data);
        }
        in.close();
        out.close();
        System.out.println("Convert OK!");
    }

	public class WavHeader
	{
	    public final char fileID[] = { 'R', 'I', 'F', 'F' };
	    public int riffSize;
	    public char wavTag[] = { 'W', 'A', 'V', 'E' };
	    public char fmtHdrID[] = { 'f', 'm', 't', ' ' };
	    public int fmtSize;
	    public short audioFormat;
	    public short numChannels;
	    public int sampleRate;
	    public int byteRate;
	    public short blockAlign;
	    public short bitsPerSample;
	    public char dataHdrID[] = { 'd', 'a', 't', 'a' };
	    public int dataSize;
	
	    public byte[] toBytes() throws IOException
	    {
    	    ByteArrayOutputStream out = new ByteArrayOutputStream();
    	    writeChars(out, fileID);
    	    writeInt(out, riffSize);
    	    writeChars(out, wavTag);
    	    writeChars(out, fmtHdrID);
    	    writeInt(out, fmtSize);
    	    writeShort(out, audioFormat);
    	    writeShort(out, numChannels);
    	    writeInt(out, sampleRate);
    	    writeInt(out, byteRate);
    	    writeShort(out, blockAlign);
    	    writeShort(out, bitsPerSample);
    	    writeChars(out, dataHdrID);
    	    writeInt(out, dataSize);
    	    out.flush();
    	    byte[] h = out.toByteArray();
    	    out.close();
    	    return h;
	    }

	    // little-endian
	    private void writeShort(ByteArrayOutputStream out, int i) throws IOException
	    {
	        byte[] b = new byte[2];
	        // The shifts isolate bits 8–15 into b[1] and bits 0–7 into b[0]; for example 16 gives
	        // b[0] = 16 and b[1] = 0.
	        b[1] = (byte) ((i << 16) >> 24);
	        b[0] = (byte) ((i << 24) >> 24);
	        out.write(b);
	    }

	    // little-endian
	    private void writeInt(ByteArrayOutputStream out, int i) throws IOException
	    {
	        byte[] b = new byte[4];
	        // Byte k takes bits 8k to 8k+7, lowest first; for example 36 gives bytes 36, 0, 0, 0.
	        b[3] = (byte) ((i) >> 24);
	        b[2] = (byte) ((i << 8) >> 24);
	        b[1] = (byte) ((i << 16) >> 24);
	        b[0] = (byte) ((i << 24) >> 24);
	        out.write(b);
	    }

        private void writeChars(ByteArrayOutputStream out, char[] fileId2) 
        {
            for (int i = 0; i < fileId2.length; i++)
            {
        	// ByteArrayOutputStream.write keeps only the low 8 bits of each char, which holds the
        	// ASCII tag letters exactly.
        	out.write(fileId2[i]);
            }
        }
	}
	

	public void setListener(OnVoiceResultListener listener) {
		this.listener = listener;
	}

	public OnVoiceResultListener getListener() {
		return listener;
	}
	
	public interface OnVoiceResultListener {
		public void onVoiceResult(String text, ArrayList<String> audioPaths, ArrayList<String> audioSeconds);
	}
}
