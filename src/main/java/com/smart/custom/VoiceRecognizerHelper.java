/*
 * Runs a speech-recognition session: the constructor creates a Mandarin dictation
 * SpeechRecognizer, applies its timeouts, and starts listening with this object as the listener.
 * When the engine reports a successful init, customer names and group member nicknames are
 * uploaded as a hot-word lexicon. Recognizer events are relayed to an optional VoiceListener.
 * These are the volume scaled by ten, the end of speech, a flag for each result, errors, and a
 * final text built from all result pieces with Chinese full stops and commas removed.
 * stopListening, cancel and isListening pass straight through to the recognizer.
 */
package com.smart.custom;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.util.UserWords;
import com.smart.base.SpeechResultParser;
import com.smart.base.UserSession;
import com.smart.content.CustomerListContent;
import com.smart.content.GroupInfoContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class VoiceRecognizerHelper implements RecognizerListener {
    
    private SpeechRecognizer recognizer;
    
    /**
     * Collects the parsed text of each result in arrival order. It is read once the last result
     * arrives.
     */
    private StringBuilder resultBuffer = new StringBuilder();
    
    private VoiceListener listener;
    
    private Context context;
    
    private LexiconListener lexiconListener = new LexiconListener() {
        
        @Override
        public void onLexiconUpdated(String lexiconId, SpeechError error) {
            // Only a successful upload is logged; a non-null error leads to no action.
            if(error == null){
                Log.d("speechdev", "上传热词成功!");
            }
        }
    };
    
    private InitListener initListener = new InitListener() {
        
        @Override
        public void onInit(int code) {
            // A non-zero code is logged and no lexicon is uploaded. A zero code triggers the
            // hot-word upload.
            if (code != 0) {
                Log.e("FeiXunVoice", "初始化失败，错误码：" + code);
            }else {
                uploadUserWords();
            }
        }
    };
    
    
    public VoiceRecognizerHelper(Context c){
        this.context = c;
        initRecognizer();
    }
    
    private void initRecognizer(){
        // Listening starts inside the constructor, so events can arrive before setListener is
        // called. Until then, results are still buffered but nothing is forwarded.
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);
        recognizer.setParameter("domain", "iat");
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("accent", "mandarin ");
        // These values are milliseconds: 5000 for the overall speech limit, and 3000 of allowed
        // silence before speech begins and after it ends.
        recognizer.setParameter("speech_timeout", "5000");
        recognizer.setParameter("vad_bos", "3000");
        recognizer.setParameter("vad_eos", "3000");
        recognizer.startListening(this);
    }
    
    public void stopListening(){
        recognizer.stopListening();
    }
    
    public boolean isListening(){
        return recognizer.isListening();
    }
    
    public void cancel(){
        recognizer.cancel();
    }
    
    public void uploadUserWords() {
        UserWords userwords = new UserWords();
        ArrayList<CustomerListContent.CustomerItemContent> clients = ChatDataManager.getInstance().getCustomerList();
        ArrayList<String> clientLabels = new ArrayList<String>();
        // Null entries are skipped, so the word list can be shorter than the customer list.
        for(CustomerListContent.CustomerItemContent item : clients){
            if(item != null){
                clientLabels.add(item.getName());
            }
        }
        userwords.putWords("客户", clientLabels);
        
        ArrayList<GroupInfoContent.GroupUser> activeUsers = ChatDataManager.getInstance().getGroupUsers();
        ArrayList<String> userLabels = new ArrayList<String>();
        for(GroupInfoContent.GroupUser item : activeUsers){
            if(item != null){
                userLabels.add(item.getNickname());
            }
        }
        userwords.putWords("成员", userLabels);
        
        // Both categories are serialised together into one lexicon payload.
        String contents = userwords.toString();


        if(recognizer != null){
            // Switches the recognizer to the cloud engine with UTF-8 text before the upload. These
            // parameters remain set on the recognizer afterwards.
            recognizer.setParameter("engine_type", "cloud");
            recognizer.setParameter("text_encoding", "utf-8");


            //开始上传用户词表
            int ret = recognizer.updateLexicon(UserSession.getCompanyId()+ UserSession.getUserId(), contents, lexiconListener);

            // The lexicon id is the company id followed directly by the user id, so "12" and "345"
            // give "12345". A zero return only reports the call itself; the upload's outcome
            // arrives at lexiconListener.
            if(ret == 0){
                Log.e("userword", "success");
            }


        }
    }
    
    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        if(listener != null){
            // The volume is multiplied by 10 before forwarding, so an engine volume of 7 reaches
            // the listener as 70.
            listener.onVolume(volume*10);
        }
    }
    
    @Override
    public void onBeginOfSpeech() {
        
    }
    
    @Override
    public void onEndOfSpeech() {
        if(this.listener != null){
            listener.onSpeechEnd();
            Log.e("speechdev", "end of speech");
        }
    }
    
    @Override
    public void onResult(RecognizerResult result, boolean islast) {
    	Log.e("speechdev", "result");
        if(listener != null){
            // Passes true while more results are expected and false on the last one. This happens
            // before the piece is parsed and buffered.
            listener.onResultUpdate(!islast);
        }
        resultBuffer.append(SpeechResultParser.parse(result.getResultString()));
        if(islast){
            // Trims the joined text and strips every 。 and ， character, so "打电话给客户。" becomes
            // "打电话给客户". An empty result is still delivered, as an empty string.
            String recText = resultBuffer.toString().trim().replace("。", "").replace("，", "") ;
            if(recText.length() == 0){
                recText = "";
            }
            if(listener != null){
                listener.onFinalResult(recText);
            }
        }
    }
    
    @Override
    public void onError(SpeechError error) {
        // Errors are forwarded without any details from the SpeechError.
        if(listener != null){
            listener.onRecognizeError();
        }
    }
    
    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle data) {
        
    }
    
    /**
     * Can be called after construction. With a null listener, events are simply not forwarded.
     */
    public void setListener(VoiceListener listener) {
        this.listener = listener;
    }
    
    
    public static interface VoiceListener{

        public void onVolume(int volume);
        
        public void onSpeechEnd();
        
        public void onResultUpdate(boolean shouldDisplay);
        
        public void onFinalResult(String ir);
        
        public void onRecognizeError();
    }
    
}
