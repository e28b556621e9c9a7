/*
 * Sets up a cn.yunzhisheng recognizer with this helper registered as its listener and relays its
 * events to one RecognitionCallback. Text fragments accumulate in a buffer until a fragment
 * flagged final arrives; the joined text is then trimmed, stripped and delivered through onResult.
 * Volume values go to onVolume, and clearResults empties the buffer before another recognition.
 */
package com.smart.custom;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class SpeechRecognizerHelper implements cn.yunzhisheng.b.b_2 
{
	private Activity activity;
	private cn.yunzhisheng.b.a_2 recognizer;
	private String appKey = "YOUR_SPEECH_APP_KEY";
    /**
     * Collects fragments across calls and is emptied only by clearResults, so earlier text remains
     * unless it is called.
     */
    private StringBuilder resultBuffer = new StringBuilder();
	
    private SpeechRecognizerHelper.RecognitionCallback resultListener;
	public SpeechRecognizerHelper(Activity activity)
	{
		this.activity = activity;
				
		initRecognizer();
	}
	
	private void initRecognizer()
	{
		recognizer = new cn.yunzhisheng.b.a_2(activity, appKey);
		recognizer.a("general");
		recognizer.a(this);
        recognizer.a(8000);
        recognizer.a(true);
		recognizer.a(new HashMap());        
        clearResults();    
        recognizer.a(2000, 200);
	}
	
	public void clearResults()
	{
        resultBuffer.delete(0, resultBuffer.length());
        recognizer.a();
	}
	
	public void stopListening()
	{
	    recognizer.b();
	}
	
	@Override
	public void a(cn.yunzhisheng.a.b_2 result) 
	{
	    // Reports onEnd to the callback when one is set.
	    if (resultListener != null)
	    {
	        resultListener.onEnd();
	    }
	}

	@Override
	public void b(cn.yunzhisheng.a.b_2 result) 
	{	    
	}

	@Override
	public void a(List<byte[]> audioChunks) 
	{		
	}

	@Override
	public void a() 
	{		
	}

	@Override
	public void b() 
	{	       
	    // This callback stops listening on the recognizer.
	    stopListening();
	}

	@Override
	public void a(int volume) 
	{		
		Log.e("skyline1", "" + volume);	
        if (resultListener != null)
        {
            resultListener.onVolume(volume);
        }

	}

	@Override
	public void a(String text, boolean isFinal) 
	{		
		Log.e("skyline", text);	
        
        // Each fragment is appended before the final check, so the final fragment is part of the
        // delivered text; the buffer is not emptied here.
        resultBuffer.append(text);
		if (isFinal)
		{
		    // Strip full-width full stops and commas from the recognized text
		    String resultText = resultBuffer.toString().trim().replace("。", "").replace("，", "");
		    if (resultText.length() == 0)resultText = "";
            if (resultListener != null)
            {
                resultListener.onResult(resultText);
            }
		} 
	
	}
	
	/**
	 * The callback may be set or replaced at any time; with none set, events are dropped.
	 */
	public void setResultListener(RecognitionCallback resultListener)
	{
	    this.resultListener = resultListener;
	}
	
	public interface RecognitionCallback
	{
	    public void onEnd();
	    public void onVolume(int volume);
	    public void onResult(String result);
	}

}
