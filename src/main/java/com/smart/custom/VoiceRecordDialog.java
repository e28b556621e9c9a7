/*
 * Runs a speech-input dialog: it shows a spinner, then a once-per-second timer and a volume icon,
 * and routes the final text either to a matching app command or to a caller's listener. initDialog
 * sizes the window, binds the views, sets up the recognizer, registers every phrase in commandMap
 * as grammar and starts listening. The dialog passes itself to the recognizer and implements its
 * interface: a() starts the timer display, a(int) swaps the mic icon, a(List<byte[]>) saves the
 * captured audio as PCM, WAV and AMR, and a(String, boolean) gathers text and, on the last piece,
 * dispatches it and dismisses. The canceled flag, set by the cancel button or the cancel listener,
 * suppresses that final dispatch.
 */
package com.smart.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.audio.AudioController;
import com.smart.activity.SmartCoverActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.ApplicationConfigContent;
import com.smart.service.ChatDataManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog that acts as its own recognizer callback, so recognition state, collected audio files and
 * UI views all live in one instance.
 */
public class VoiceRecordDialog extends Dialog implements cn.yunzhisheng.b.b_2{
	private GroupsBaseActivity activity = null;
	private Window window = null;
	private Button confirmButton;
	private Button cancelButton;
	private TextView tipView;
	private cn.yunzhisheng.b.a_2 recognizer;
	
	private RelativeLayout  voiceRoot;
	private ProgressBar prepareBar;
	private LinearLayout recordRoot;
	private ImageView volumeView;
	private TextView msgView;
	
	/**
	 * Seven volume icons, indexed in a(int) by volume / 15; for example, a volume of 47 selects
	 * index 3.
	 */
	private static final int[] micIconIds = { R.drawable.mic_icon_0,
											  R.drawable.mic_icon_1,
											  R.drawable.mic_icon_2,
											  R.drawable.mic_icon_3,
											  R.drawable.mic_icon_4,
											  R.drawable.mic_icon_5,
											  R.drawable.mic_icon_6 };
	
	private String appKey = "YOUR_APP_KEY";
	/**
	 * Collects partial text across successive a(String, boolean) calls; startListening clears it
	 * so an earlier session cannot leak into a new one.
	 */
	private StringBuilder resultBuilder = new StringBuilder();
	
	/**
	 * Kept parallel to durations: each saved AMR path is appended together with the elapsed
	 * seconds at that moment, and both lists go to the listener.
	 */
	private ArrayList<String> audioPaths = new ArrayList<String>();
	private ArrayList<String> durations = new ArrayList<String>();
	/**
	 * Updated by timerHandler on each tick and read when audio is saved, so a recording stopped
	 * after three ticks is stored with duration "3".
	 */
	private int elapsedSeconds = 0;
	
	/**
	 * Maps a category key to the spoken phrases that select it; matchCategory returns the key
	 * whose list holds an exact match.
	 */
	private HashMap<String, ArrayList<String>> commandMap = new HashMap<String, ArrayList<String>>();

	/**
	 * When true, the dialog labels itself as an ongoing recording, hides the sample tips, and b()
	 * does not stop listening, so only the confirm or cancel button ends the session.
	 */
	private boolean startedRecording;
	
	private VoiceResultListener listener = null;
	
	/**
	 * startedRecording and the listener are assigned before initDialog because bindViews reads the
	 * flag and initDialog ends by starting to listen.
	 */
	public VoiceRecordDialog(GroupsBaseActivity context, boolean startedRecording, VoiceResultListener listner)
	{
		super(context, R.style.dialog);
		this.startedRecording = startedRecording;
		this.setListener(listner);
		this.initDialog(context);
		
	}
	
	/**
	 * The order matters: bindViews must run before startListening, which touches voiceRoot and the
	 * progress views, and the recognizer must exist before loadKeywords hands it the grammar.
	 */
	private void initDialog(GroupsBaseActivity context)
	{
		this.activity = context;
		setContentView(R.layout.dialog_add_voice_content);

		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 95% of the value returned for the screen width with 0 dp removed.
		lp.width = (int)(0.95F*CommonUtils.getScreenWidthMinusDp(activity, 0));
		int height = CommonUtils.getScreenHeightMinusDp(activity, 300);
		// Height is the screen height less 300 dp, capped at 300 dp in pixels; if that difference
		// is larger, 300 dp is used.
		lp.height = height > CommonUtils.dpToPx(300.0F) ? CommonUtils.dpToPx(300.0F) : height;
		window.setAttributes(lp);
		
		bindViews();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		recognizer = new cn.yunzhisheng.b.a_2(activity, appKey);
		recognizer.a("general");
		recognizer.a(this);
		recognizer.a(8000);
		recognizer.a(true);
		
		loadKeywords();
		
		startListening();
	}
	
	/**
	 * Fills commandMap with one list of trigger phrases per category key, then flattens every
	 * phrase into one list for the recognizer.
	 */
	private void loadKeywords()
	{
		ArrayList<String> gzjl = new ArrayList<String>();
		gzjl.add("工作记录");
		gzjl.add("查看工作记录");
		commandMap.put("工作记录", gzjl);
		
		ArrayList<String> xrw = new ArrayList<String>();
		xrw.add("新建任务");
		xrw.add("新建待办事项");
		xrw.add("建任务");
		xrw.add("分配任务");
		xrw.add("新任务");
		commandMap.put("新任务", xrw);
		
		ArrayList<String> rw = new ArrayList<String>();
		rw.add("任务");
		rw.add("待办事项");
		rw.add("查看我的任务");
		rw.add("查看今日待办");
		rw.add("查看今日待办事项");
		rw.add("看看我的任务");
		rw.add("今日待办");
		rw.add("今日任务");
		rw.add("今天的任务");
		rw.add("查看今天的任务");
		rw.add("我的任务");
		commandMap.put("任务", rw);
		
		ArrayList<String> xgzjl = new ArrayList<String>();
		xgzjl.add("新建工作记录");
		xgzjl.add("新工作记录");
		commandMap.put("新工作记录", xgzjl);
		
		ArrayList<String> kh = new ArrayList<String>();
		kh.add("客户");
		kh.add("我的客户");
		kh.add("查看客户");
		commandMap.put("客户", kh);
		
		ArrayList<String> xkh = new ArrayList<String>();
		xkh.add("新建客户");
		xkh.add("新客户");
		xkh.add("建新客户");
		commandMap.put("新客户", xkh);
		
		ArrayList<String> mp = new ArrayList<String>();
		mp.add("名片");
		mp.add("扫名片");
		commandMap.put("扫名片", mp);
		
		ArrayList<String> xstd = new ArrayList<String>();
		xstd.add("销售团队");
		xstd.add("查看销售团队");
		xstd.add("看看销售团队");
		commandMap.put("销售团队", xstd);
		
		ArrayList<String> xsjh = new ArrayList<String>();
		xsjh.add("销售机会");
		xsjh.add("查看销售机会");
		xsjh.add("看看销售机会");
		commandMap.put("销售机会", xsjh);
		
		ArrayList<String> xxsjh = new ArrayList<String>();
		xxsjh.add("新建销售机会");
		xxsjh.add("新销售机会");
		xxsjh.add("新机会");
		xxsjh.add("新销售线索");
		commandMap.put("新销售机会", xxsjh);
		
		ArrayList<String> mb = new ArrayList<String>();
		mb.add("查看销售目标");
		mb.add("销售目标");
		mb.add("看看销售目标");
		commandMap.put("销售目标", mb);
		
		ArrayList<String> wj = new ArrayList<String>();
		wj.add("文件");
		wj.add("查看文件");
		commandMap.put("文件", wj);
		
		ArrayList<String> ss = new ArrayList<String>();
		ss.add("搜索");
		commandMap.put("搜索", ss);
		
		ArrayList<String> sq = new ArrayList<String>();
		sq.add("申请");
		sq.add("查看申请");
		commandMap.put("申请", sq);
		
		ArrayList<String> rb = new ArrayList<String>();
		rb.add("日报");
		rb.add("查看日报");
		commandMap.put("日报", rb);
		
		ArrayList<String> gzjh = new ArrayList<String>();
		gzjh.add("工作计划");
		gzjh.add("查看工作计划");
		commandMap.put("工作计划", gzjh);
		
		ArrayList<String> kq = new ArrayList<String>();
		kq.add("考勤");
		kq.add("打考勤");
		kq.add("查看考勤");
		commandMap.put("考勤", kq);
		
		ArrayList<String> gg = new ArrayList<String>();
		gg.add("公告");
		gg.add("查看公告");
		commandMap.put("公告", gg);
		
		ArrayList<String> bz = new ArrayList<String>();
		bz.add("帮助");
		bz.add("新手教程");
		bz.add("查看新手教程");
		bz.add("查看帮助");
		commandMap.put("新手教程", bz);
		
		ArrayList<String> yx = new ArrayList<String>();
		yx.add("邮箱");
		yx.add("邮件");
		yx.add("打开邮箱");
		yx.add("打开邮件");
		yx.add("收邮件");
		yx.add("看邮件");
		yx.add("email");
		yx.add("收email");
		commandMap.put("邮箱", yx);
		
		ArrayList<String> xyj = new ArrayList<String>();
		xyj.add("写新邮件");
		xyj.add("发邮件");
		xyj.add("发email");
		xyj.add("新邮件");
		commandMap.put("新邮件", xyj);
		
		ArrayList<String> xm = new ArrayList<String>();
		xm.add("项目");
		xm.add("查看项目");
		commandMap.put("项目", xm);
		
		ArrayList<String> rl = new ArrayList<String>();
		rl.add("日历");
		rl.add("查看日历");
		commandMap.put("日历", rl);
		
		ArrayList<String> ds = new ArrayList<String>();
		ds.add("Dreamix客服");
		ds.add("反馈问题");
		ds.add("联系客服");
		ds.add("客服小梦");
		ds.add("小梦");
		commandMap.put("Dreamix客服", ds);
		
		ArrayList<String> lsjl = new ArrayList<String>();
		lsjl.add("历史记录");
		lsjl.add("动态");
		lsjl.add("查看历史记录");
		lsjl.add("查看动态");
		commandMap.put("历史记录", lsjl);
		
		ArrayList<String> gy = new ArrayList<String>();
		gy.add("查看版本");
		gy.add("软件版本");
		gy.add("版本信息");
		commandMap.put("关于", gy);
		
		ArrayList<String> qd = new ArrayList<String>();
		qd.add("我要签到");
		qd.add("签到");
		commandMap.put("签到", qd);
		
		ArrayList<String> zxl = new ArrayList<String>();
		zxl.add("执行力");
		zxl.add("查看执行力");
		zxl.add("我的执行力");
		zxl.add("团队执行力");
		commandMap.put("执行力", zxl);
		
		// Every phrase from every category goes into a single list, stored under key 2, before
		// being passed to the recognizer.
		HashMap<Integer, List<String>> options = new HashMap<Integer, List<String>>();
		List<String> allGrammars = new ArrayList<String>();
		for (ArrayList<String> grammars : commandMap.values()) {
			allGrammars.addAll(grammars);
		}
		options.put(2, allGrammars);
		recognizer.a(options);
	}
	
	/**
	 * Strips Chinese full stops and commas, then compares the text case-insensitively and exactly
	 * against each sample phrase; returns the key of the first hit, or an empty string for null,
	 * empty or unmatched input. Example: "新客户。" becomes "新客户" and returns the key "新客户"; "EMAIL"
	 * matches "email" and returns "邮箱".
	 */
	private String matchCategory(String content)
	{
		String category = "";
		if (null == content || content.length() == 0) return category;
		
		content = content.replace("。", "");
		content = content.replace("，", "");
		
		// Checked again because input made only of punctuation, such as "。", is empty after
		// stripping.
		if (content.length() == 0) return category;
		
		for (String key : commandMap.keySet())
		{
			ArrayList<String> category_contents = commandMap.get(key);
			for (String sample : category_contents)
			{
				if (sample.toLowerCase().equals(content.toLowerCase())) {
					category = key;
					return category;
				}
			}
		}
		
		return category;
	}
	
	
	/**
	 * Wires the buttons and the cancel listener and caches the views that the state methods
	 * toggle; in started-recording mode it also relabels the confirm button and hides the three
	 * tip views.
	 */
	private void bindViews()
	{
		confirmButton = (Button)findViewById(R.id.dialog_quick_create_confirm);
		tipView = (TextView)findViewById(R.id.tip_what_you_do);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirm stops listening but leaves the dialog open; the dialog closes only when
				// the final result arrives through a(String, boolean).
				stopListening();
				if (startedRecording) tipView.setText("录音已停止！");
			}
		});
		
		cancelButton = (Button)findViewById(R.id.dialog_quick_create_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopListening();
				dismiss();
				// Marks the session canceled so that a final result arriving afterwards is neither
				// dispatched nor used to dismiss again.
				canceled = true;
			}
		});
		
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				stopListening();
				// Back-press or an outside touch takes this path; it sets the same flag as the
				// cancel button.
				canceled = true;
			}
		});
		
		voiceRoot = (RelativeLayout)findViewById(R.id.dialog_quick_voice_root);
		prepareBar = (ProgressBar)findViewById(R.id.dialog_quick_voice_prepare_bar);
		recordRoot = (LinearLayout)findViewById(R.id.dialog_quick_voice_record_root);
		volumeView = (ImageView)findViewById(R.id.dialog_quick_voice_volume_progressbar);
		msgView = (TextView)findViewById(R.id.dialog_quick_voice_msg);
		
		TextView tipCall = (TextView)findViewById(R.id.tip_call);
		TextView tipMeeting = (TextView)findViewById(R.id.tip_meeting);
		TextView tipTodayTodo = (TextView)findViewById(R.id.tip_today_todo);
		
		if (startedRecording)
		{
			tipView.setText("已经开始录音，请说话！");
			confirmButton.setText("结束录音");
			tipCall.setVisibility(View.GONE);
			tipMeeting.setVisibility(View.GONE);
			tipTodayTodo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the accumulated text, starts the recognizer, and shows the spinner until a() switches
	 * to the recording view.
	 */
	private void startListening()
	{
		resultBuilder.delete(0, resultBuilder.length());
		recognizer.a();
		voiceRoot.setVisibility(View.VISIBLE);
		showPrepareOnly();
	}
	
	private void stopListening()
	{
		recognizer.b();
		resetToPrepare();
	}
	
	private void hideVoiceRoot()
	{
		voiceRoot.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Removing what-0 messages ends the timerHandler loop, which would otherwise reschedule itself
	 * forever.
	 */
	private void resetToPrepare()
	{
		timerHandler.removeMessages(0);
		prepareBar.setVisibility(View.VISIBLE);
		recordRoot.setVisibility(View.INVISIBLE);
	}
	
	private void showPrepareOnly() {
		prepareBar.setVisibility(View.VISIBLE);
		recordRoot.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows 0 at once and queues the first tick with arg1 1 one second later; each later tick
	 * shows its arg1 and queues arg1 + 1.
	 */
	private void beginRecordingUi() {
		prepareBar.setVisibility(View.INVISIBLE);
		recordRoot.setVisibility(View.VISIBLE);
		
		showElapsed(0);
		this.elapsedSeconds = 0;
		Message msg = timerHandler.obtainMessage();
		msg.what = 0;
		msg.arg1 = 1;
		timerHandler.sendMessageDelayed(msg, 1000);
	}
	
	/**
	 * Shows the count followed by a double-quote mark, so 5 is displayed as 5".
	 */
	private void showElapsed(int msec) 
	{
		msgView.setTextColor(Color.WHITE);
		msgView.setText(msec + "\"");
	}
	
	// Ticks once per second while recording and shows the elapsed seconds
	private Handler timerHandler = new Handler() {
		// Shows the current count, stores it in elapsedSeconds and queues the next count after
		// 1000 ms; after the messages are removed in resetToPrepare, the chain stops.
		public void handleMessage(Message msg)
		{
			showElapsed(msg.arg1);
			Message next = timerHandler.obtainMessage();
			next.what = 0;
			next.arg1 = msg.arg1 + 1;
			VoiceRecordDialog.this.elapsedSeconds = msg.arg1;
			timerHandler.sendMessageDelayed(next, 1000);
		}
	};
	
	/**
	 * Starts false and is set only by the cancel paths; nothing in this class resets it.
	 */
	private boolean canceled = false;

	@Override
	public void a() 
	{
		beginRecordingUi();
	}

	@Override
	public void a(String result, boolean isLast) 
	{
		resultBuilder.append(result);
		if (isLast && !canceled)
		{
			String recognitionResult = resultBuilder.toString().trim();
			// Runs when there is text or at least one saved audio file, so a silent recording with
			// audio still reaches the listener with empty text.
			if (!"".equals(recognitionResult) || !this.audioPaths.isEmpty())
			{
				String category = matchCategory(recognitionResult);
				// A matched category opens that feature by name and does not call the listener;
				// unmatched text goes to the listener along with the audio paths and durations.
				if (!category.equals("")) {
					SmartCoverActivity.handleQuickAction(activity, category);
					ApplicationConfigContent.ApplicationConfigItem config = new ApplicationConfigContent.ApplicationConfigItem();
					config.setName(category);
					ChatDataManager.getInstance().openApplication(activity, config);
				}
				else {
					if (null != listener) {
						listener.onResult(recognitionResult, audioPaths, durations);
					}
				}
			}
			
			// Any exception from dismiss is printed and swallowed, so the callback always returns
			// normally.
			try {
				dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void a(int volume) 
	{
		Log.e("devtag3", volume + "");
		// Integer division by 15 turns the volume into an icon index; for example, a volume of 30
		// selects mic_icon_2.
		int level = volume / 15;
		volumeView.setImageResource(micIconIds[level]);
	}

	@Override
	public void b() 
	{
		// Stops listening only in normal mode; in started-recording mode the session continues
		// until the user presses a button.
		if (!startedRecording) stopListening();
	}

	@Override
	public void a(cn.yunzhisheng.a.b_2 result) {
		// Returns to the spinner state, which also stops the timer, and then hides the whole voice
		// area.
		resetToPrepare();
		hideVoiceRoot();
	}

	@Override
	public void b(cn.yunzhisheng.a.b_2 result) {
		
	}

	@Override
	public void a(List<byte[]> recordingData) {
		Log.v("usc", "pro->recordingData=" + recordingData.size());

            String pcmPath = AppConstants.AUDIO_DIR + System.currentTimeMillis() + ".pcm";
            File pcmFile;
			try {
				pcmFile = new File(pcmPath);
				pcmFile.createNewFile();

				FileOutputStream out = new FileOutputStream(pcmFile);
				try {
				int len;

				for (int i = 0; i < recordingData.size(); i++) {
					len = recordingData.get(i).length;
					// 每次写入2byte大小
					for (int j = 0; j + 2 < len; j += 4) {
						out.write(recordingData.get(i), j, 2);

					}
				}
				} finally {
					out.close();
				}

				String wavPath = pcmPath.replace(".pcm", ".wav");
				convertPcmToWav(pcmPath, wavPath);
				
				String amrPath = pcmPath.replace(".pcm",  ".amr");
				AudioController.encodeToAmrFile(wavPath, amrPath);
				audioPaths.add(amrPath);
				durations.add(this.elapsedSeconds+"");

			} catch (Exception e) {
				e.printStackTrace();
			}

	}
	
	/**
	 * Reads the PCM file once to count its bytes, writes a 44-byte header for 16-bit mono PCM at
	 * 8000 Hz, then reopens the file and copies the samples after the header.
	 */
	private void convertPcmToWav(String pcmFilePath, String wavFilePath)
			throws Exception {
		FileInputStream fis = new FileInputStream(pcmFilePath);
		FileOutputStream fos = null;
		try {
		fos = new FileOutputStream(wavFilePath);

		byte[] buffer = new byte[4096];
		int readSize = fis.read(buffer);

		int length = 0;
		while (readSize != -1) {
			length += readSize;
			readSize = fis.read(buffer);
		}
		fis.close();

		WavHeader wavHeader = new WavHeader();
		// RIFF chunk size is the data length plus the 36 header bytes that follow it; 16000 data
		// bytes give 16036.
		wavHeader.chunkSize = length + 36;
		wavHeader.subchunk1Size = 16;
		wavHeader.audioFormat = 1;
		wavHeader.channels = 1;
		wavHeader.bitsPerSample = 16;
		wavHeader.sampleRate = 8000;
		// 1 channel × 16 bits / 8 gives a blockAlign of 2, and 2 × 8000 gives a byteRate of 16000.
		wavHeader.blockAlign = (short) (wavHeader.channels * wavHeader.bitsPerSample / 8);
		wavHeader.byteRate = wavHeader.blockAlign * wavHeader.sampleRate;
		wavHeader.dataSize = length;

		byte[] wavHeaderBytes = wavHeader.toBytes();
		assert wavHeaderBytes.length == 44;
		fos.write(wavHeaderBytes, 0, wavHeaderBytes.length);

		fis = new FileInputStream(pcmFilePath);
		readSize = fis.read(buffer);
		while (readSize != -1) {
			fos.write(buffer, 0, readSize);
			readSize = fis.read(buffer);
		}

		fis.close();
		fos.close();
		System.out.println("Convert OK!");
		} finally {
			try {
				fis.close();
			} finally {
				if (fos != null) fos.close();
			}
		}
	}

	/**
	 * Fields are written in RIFF/WAVE header order; 4+4+4+4+4+2+2+4+4+2+2+4+4 bytes add up to the
	 * 44 that convertPcmToWav checks.
	 */
	public class WavHeader {
		public final char[] riffId = { 'R', 'I', 'F', 'F' };// 4
		public int chunkSize;// 4
		public char[] waveId = { 'W', 'A', 'V', 'E' };// 4
		public char[] fmtId = { 'f', 'm', 't', ' ' };// 4
		public int subchunk1Size;// 4
		public short audioFormat;// 2
		public short channels;// 2
		public int sampleRate;// 4
		public int byteRate;// 4
		public short blockAlign;// 2
		public short bitsPerSample;// 2
		public char[] dataId = { 'd', 'a', 't', 'a' };// 4
		public int dataSize;// 4

		public byte[] toBytes() throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			writeChars(bos, riffId);
			writeInt(bos, chunkSize);
			writeChars(bos, waveId);
			writeChars(bos, fmtId);
			writeInt(bos, subchunk1Size);
			writeShort(bos, audioFormat);
			writeShort(bos, channels);
			writeInt(bos, sampleRate);
			writeInt(bos, byteRate);
			writeShort(bos, blockAlign);
			writeShort(bos, bitsPerSample);
			writeChars(bos, dataId);
			writeInt(bos, dataSize);

			bos.flush();
			byte[] r = bos.toByteArray();
			bos.close();
			return r;
		}

		/**
		 * Writes the low byte first: the shifts isolate bits 0–7 and then bits 8–15, so 16 is
		 * written as 10 00 in hex.
		 */
		private void writeShort(ByteArrayOutputStream bos, int s)
				throws IOException {
			byte[] buff = new byte[2];
			buff[1] = (byte) ((s << 16) >> 24);
			buff[0] = (byte) ((s << 24) >> 24);
			bos.write(buff);
		}

		/**
		 * Little-endian, as WAV requires: 16036 (0x3EA4) is written as A4 3E 00 00.
		 */
		private void writeInt(ByteArrayOutputStream bos, int n)
				throws IOException {
			byte[] buff = new byte[4];
			buff[3] = (byte) (n >> 24);
			buff[2] = (byte) ((n << 8) >> 24);
			buff[1] = (byte) ((n << 16) >> 24);
			buff[0] = (byte) ((n << 24) >> 24);
			bos.write(buff);
		}

		/**
		 * Writes one byte per char; ByteArrayOutputStream.write keeps only the low 8 bits, which
		 * covers these ASCII tags.
		 */
		private void writeChars(ByteArrayOutputStream bos, char[] id) {
			for (int i = 0; i < id.length; i++) {
				char c = id[i];
				bos.write(c);
			}
		}
	}
	
	public void setListener(VoiceResultListener listener) {
		this.listener = listener;
	}

	public VoiceResultListener getListener() {
		return listener;
	}

	/** 
	* @Description: 声音解析监听器;回调语音解析结果
	 */
	public interface VoiceResultListener
	{
		/** 
		 * @Description: 回调语音解析结果 
		 * @param content 转后的文本
		 * @param amrPaths 转后的amr文件路径
		 * @param durations 语音持续的时间(秒） 
		 */
		public void onResult(String content, ArrayList<String> amrPaths, ArrayList<String> durations);
	}
	
}
