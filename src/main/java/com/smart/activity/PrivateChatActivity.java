/*
 * Runs a one-to-one private chat screen in which the peer's messages disappear a few seconds after
 * they have been seen, and the user's own messages disappear one second after being marked read.
 * History comes from a CodeRequest and is merged into ChatDataManager, which owns the message
 * store. Every redraw reads `messages` back from that store, and MessageAdapter renders text,
 * picture and voice rows from it. Outgoing text goes straight to ChatDataManager. Pictures are
 * uploaded one at a time through UploadTask, and voice clips are uploaded through
 * VoiceRecordHelper callbacks before being sent. Three self-reposting Handler loops share
 * `messages`, `sslShownMessages`, `recheckMessages` and the `paused2` flag: one marks visible peer
 * text as read, one deletes shown messages once their time runs out, and one polls the socket
 * state; onUserChanged starts them and onPause stops them.
 */
package com.smart.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.VoiceRecordHelper;
import com.smart.base.VoiceRecordListener;
import com.smart.content.BaseContent;
import com.smart.content.ChatListContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.HistoryChatListContentEx;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.ImageScanDialog;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreHeader;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.CodeRequest;
import com.smart.request.JoinListRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Also acts as VoiceRecordHelper's listener, so recording, upload and playback events come back
 * here with the GroupChatContent created in createRecordTag (or passed to downloadAndPlay) as the
 * tag.
 */
public class PrivateChatActivity extends GroupsBaseActivity implements
		VoiceRecordListener {
	/**
	 * Row type ids returned by getItemViewType; every value must stay below 13, the count
	 * getViewTypeCount reports, or ListView view recycling breaks.
	 */
	private static final int VIEW_TYPE_ME_TEXT = 0;
	private static final int VIEW_TYPE_OTHER_TEXT = 1;
	private static final int VIEW_TYPE_ME_VOICE = 2;
	private static final int VIEW_TYPE_OTHER_VOICE = 3;
	private static final int VIEW_TYPE_ME_PIC = 4;
	private static final int VIEW_TYPE_OTHER_PIC = 5;
	private static final int VIEW_TYPE_SYSTEM = 6;
	private static final int VIEW_TYPE_TASK_NOTICE = 7;
	private static final int VIEW_TYPE_OTHER_FILE = 9;
	private static final int VIEW_TYPE_ME_FILE = 10;
	private static final int VIEW_TYPE_PLACEHOLDER = 11;
	private static final int VIEW_TYPE_PAY_NOTICE = 12;

	/**
	 * Reapplied after each bubble background change, because setting a new background resource can
	 * replace a view's padding.
	 */
	private static final int BUBBLE_PADDING = CommonUtils.dpToPx(10.0F);
	public static String SSL_CHAT_ACTION = "action.notify.ai.sslChat";

	private KeyboardLayout keyboardRoot;

	private RelativeLayout bottomCover;
	private LinearLayout voiceRoot;
	private LinearLayout textRoot;
	private RelativeLayout textModeBtn;
	private RelativeLayout voiceModeBtn;
	private RelativeLayout voiceBtn;
	private TextView voiceStateText;
	private EditText inputEdit;
	private RelativeLayout picBtn;
	private RelativeLayout sendBtn;

	
	private ListView chatList;
	private RelativeLayout bottomRoot;
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private LinearLayout titleRightBtn;

	private TextView titleStateText;
	
	private MessageAdapter messageAdapter;
	private VoiceRecordHelper recorder;

	/**
	 * Replaced wholesale by reloadMessages with ChatDataManager's list for this chat; the adapter
	 * reads this field directly, so it must be reassigned before notifyDataSetChanged.
	 */
	private ArrayList<GroupChatContent> messages = new ArrayList<GroupChatContent>();
	/**
	 * Messages already shown as read whose destruction countdown is running; each entry's
	 * removeTime is the start of its countdown, and removeHandler drops entries once they expire.
	 */
	private ArrayList<GroupChatContent> sslShownMessages = new ArrayList<GroupChatContent>();
	/**
	 * Peer text messages seen by the previous visibility tick; a message must still be visible on
	 * the next tick to count as read.
	 */
	private ArrayList<GroupChatContent> recheckMessages = new ArrayList<GroupChatContent>();
	/**
	 * Chat key used with ChatDataManager; it may carry an "ssl_" prefix, which getChatId strips to
	 * get the peer's user id.
	 */
	private String targetId = "";

	/**
	 * Negative send-percent markers kept apart from the 0–100 upload percentages; -2 makes
	 * bindVoice show the loading bar, and -3 and -4 are set on play start and play error.
	 */
	private static final int SEND_PERCENT_UPLOADING = -2;
	private static final int SEND_PERCENT_PLAYING = -3;
	private static final int SEND_PERCENT_FAILED = -4;
	/**
	 * Pixel limits for picture bubbles: the maximums are filled in by initViews, and the minimums
	 * are 50dp each.
	 */
	private int maxBubbleWidth = 0;
	private int maxBubbleHeight = 0;
	private int minBubbleWidth = CommonUtils.dpToPx(50.0F);
	private int minBubbleHeight = CommonUtils.dpToPx(50.0F);

	/**
	 * Set while the finger is dragged far enough above the voice button; it decides on release
	 * whether the clip is cancelled or sent.
	 */
	private boolean willCancelVoice = false;

	private int lastPosition = 0;
	
	/**
	 * Gates the removal, visibility and network loops: while true, each handler returns without
	 * reposting itself, so the loop ends.
	 */
	private boolean paused2 = false;
	private LoadMoreHeader pullRefresher = null;
	/**
	 * Non-null only while a history request is in flight; it is cleared in onComplete.
	 */
	private CodeRequest historyLoader = null;
	/**
	 * Image popup opened by a long press on a peer picture; dispatchTouchEvent dismisses it on the
	 * next finger-up, and its dismiss listener resets this field.
	 */
	private ImageScanDialog popupMenu = null;
	
	@Override
	public void onUserChanged(boolean isBinding) {
		// With a known peer, this sets the title to the peer's nickname and restarts the periodic
		// loops; if the peer can't be found, the screen closes.
		GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(getChatId());
		if (user != null) {
			titleLeftText.setText(user.getNickname());

			// The first call skips reloading because loadHistory, started in onCreate, reloads the
			// list when it completes.
			if (!firstLoad) {
				reloadMessages(false);
			}

			paused2 = false;
			firstLoad = false;
			recorder.loadUserProfile();

			// Each loop reposts itself (every 300 ms, 400 ms and 1 s respectively) while paused2
			// is false; this is the only place in the class that clears paused2.
			removeHandler.sendEmptyMessageDelayed(0, 100);
			visibleHandler.sendEmptyMessageDelayed(0, 200);
			startCheckNet(true);
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Raw chat key from the launching intent; it may include the "ssl_" prefix.
		targetId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		setContentView(R.layout.activity_private_chat);
		initViews();
		
		// The recorder is created only once, so a repeated onCreate on the same instance keeps the
		// existing helper and its bound views.
		if (recorder == null) {
			recorder = new VoiceRecordHelper(this);
			recorder.setListener(this);
			recorder.bindViews(savedInstanceState, keyboardRoot);
		}
		
		// A chat whose peer id is the current user's own id is closed at once; no history is
		// requested for it.
		if (getChatId().equals(currentUser.getId())) {
			finish();
		} else {
			// Clears ChatDataManager's cache for this chat before requesting history.
			ChatDataManager.getInstance().removeGroupChatCache(targetId);
			loadHistory();
			NotificationHelper.getInstance().clearChatMessages();
		}
	}

	/**
	 * Removes only the first "ssl_" occurrence, e.g. "ssl_42" becomes "42"; a key without the
	 * prefix is returned unchanged.
	 */
	private String getChatId() {
		return targetId.replaceFirst("ssl_", "");
	}

	boolean firstLoad = true;

	private void initViews() {

		// Picture bubbles may be as wide as the screen minus 120dp and 4/3 of that width tall,
		// e.g. 600 px wide and 800 px tall.
		maxBubbleWidth = CommonUtils.getScreenWidthMinusDp(this, 120);
		maxBubbleHeight = maxBubbleWidth * 4 / 3;

		chatList = (ListView) findViewById(R.id.page_groups_chat_chat_list);
		// The header serves only as a loading indicator for the history request; its load-more
		// callback does nothing, so pulling does not fetch older pages.
		pullRefresher = new LoadMoreHeader(this, chatList, new LoadMoreHeader.LoadMoreListener() {
			@Override
			public void onLoadMore() {
			}
		});
		pullRefresher.hideHeader();
		messageAdapter = new MessageAdapter();
		chatList.setAdapter(messageAdapter);
		chatList.setOnItemClickListener(messageAdapter);

		

		keyboardRoot = (KeyboardLayout) findViewById(R.id.page_groups_chat_root);
		keyboardRoot
				.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
					@Override
					public void onKeyboardStateChanged(int state) {
						// When the keyboard layout reports state -3, the list jumps to the newest
						// message 50 ms later.
						if (state == -3) {
							keyboardRoot.postDelayed(new Runnable() {
								@Override
								public void run() {
									suspendConnection(true);
								}
							}, 50);
						}
					}
				});

		bottomRoot = (RelativeLayout) findViewById(R.id.groups_chat_bottom_root);
		initBottomViews();

		// Any touch on the list hides the keyboard; returning false lets the list still scroll and
		// handle clicks.
		chatList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonUtils.hideKeyboard(PrivateChatActivity.this,
						inputEdit);
				return false;
			}
		});

		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through the title button clears this chat's cache in ChatDataManager, as
				// the back key does in onKeyDown.
				ChatDataManager.getInstance().removeGroupChatCache(targetId);
				finish();
			}
		});

		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightBtn.setVisibility(View.INVISIBLE);
		titleStateText = (TextView) findViewById(R.id.title_chat_state);
	}

	private void reloadMessages(boolean toNewest) {
		// Takes a fresh list from ChatDataManager, re-registers read messages for their countdown,
		// updates the title hint, redraws, then scrolls to the bottom if asked or if the user is
		// already near the end.
		messages = ChatDataManager.getInstance().getGroupMessages(targetId);
		// Must run after `messages` is replaced, so the sslRead flags in the fresh list are the
		// ones registered.
		refreshSslReads();
		updateEmptyHint();
		
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetChanged();
		}

		suspendConnection(toNewest);
	}
	
	public void initBottomViews() {
		// Wires the input bar: text/voice mode toggles, a hold-to-talk button, the text field with
		// Enter-to-send, the attach button and the send button.
		bottomCover = (RelativeLayout) findViewById(R.id.bottom_cover);

		voiceRoot = (LinearLayout) findViewById(R.id.groups_chat_bottom_voice_root);
		textRoot = (LinearLayout) findViewById(R.id.groups_chat_bottom_text_root);

		textModeBtn = (RelativeLayout) findViewById(R.id.groups_chat_text_mode_btn);
		textModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchInputMode(false);
			}
		});
		voiceModeBtn = (RelativeLayout) findViewById(R.id.groups_chat_voice_mode_btn);
		voiceModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchInputMode(true);
			}
		});

		voiceBtn = (RelativeLayout) findViewById(R.id.groups_chat_voice_btn);
		voiceBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Press starts recording, release either sends or cancels, and moves flip the
				// cancel hint; returning true for every event keeps MOVE and UP coming to this
				// view after the finger leaves it.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					recorder.startRecording(0);
					voiceStateText.setText("松开发送");
					voiceBtn.setBackgroundResource(R.drawable.chat_speak_bg_secret);
					willCancelVoice = false;
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					if (willCancelVoice) {
						recorder.cancelRecording();
					} else {
						recorder.finishRecording();
					}

					voiceStateText.setText("按住说话");
					voiceBtn.setBackgroundResource(R.drawable.chat_speak_bg_n);
				} else if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
					// sliding far enough up cancels the recording
					if (arg1.getY() < -200 && !willCancelVoice) {
						// getY is relative to the button, so -200 means 200 px above its top; the
						// flag changes only when that line is crossed, so the hint methods are not
						// called on every move.
						willCancelVoice = true;
						recorder.showReleaseToCancel();
					} else if (arg1.getY() >= -200 && willCancelVoice) {
						willCancelVoice = false;
						recorder.showSlideToCancel();
					}
				}
				return true;
			}
		});

		voiceStateText = (TextView) findViewById(R.id.groups_chat_voice_state);

		inputEdit = (EditText) findViewById(R.id.groups_chat_edittext);
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// IME_NULL arrives for an Enter key press; blank trimmed text is consumed
						// without sending anything.
						if (actionId == EditorInfo.IME_NULL) {
							String content = inputEdit.getText().toString()
									.trim();
							if (content == null || content.equals("")) 
								return true;
							
							inputEdit.setText("");
							// The field is cleared before sending; markNewChatRead then clears the
							// chat's new-chat flag the first time the user sends.
							ChatDataManager.getInstance().sendSslMessage(targetId, content);
							markNewChatRead();
						}
						return true;
					}
				});
		inputEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence beforeText;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeText = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text-length changes swap between the send and attach buttons.
				updateSendButton();
			}
		});
		picBtn = (RelativeLayout) findViewById(R.id.groups_chat_pic_btn);
		picBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachMenu();
			}
		});
		sendBtn = (RelativeLayout) findViewById(R.id.groups_chat_send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same send path as the Enter key: trimmed, ignored if blank, then sent and the
				// chat marked as no longer new.
				String content = inputEdit.getText().toString().trim();
				if (content != null && !content.equals("")) {
					inputEdit.setText("");
					ChatDataManager.getInstance().sendSslMessage(targetId, content);
					markNewChatRead();
				}
			}
		});

		// Starts in text mode; the button state is re-derived from the current text afterwards.
		switchInputMode(false);
		updateSendButton();
	}

	private void updateSendButton() {
		// Uses the untrimmed length, so whitespace alone shows the send button even though a send
		// with it does nothing.
		if (inputEdit.getText().toString().length() > 0) {
			sendBtn.setVisibility(View.VISIBLE);
			picBtn.setVisibility(View.GONE);
		} else {
			sendBtn.setVisibility(View.GONE);
			picBtn.setVisibility(View.VISIBLE);
		}
	}

	public void suspendConnection(boolean toNewest) {
		// With toNewest, the list always jumps past the last row. Otherwise it jumps only when the
		// last row is visible and sticks out below the list by less than 130dp. Example: list
		// height 1000 px and last child top 900 px with height 200 px give an overflow of 100 px,
		// which is under 130dp on common densities, so the list scrolls.
		if (messages != null) {
			Log.v("ChatTest", "getLastVisiblePosition"
					+ chatList.getLastVisiblePosition());
			Log.v("ChatTest", "mChatList.size()" + messages.size());

			if (toNewest) {
				chatList.setSelection(messages.size() + 1);// 滚到最底部
			} else {
				if (chatList.getLastVisiblePosition() >= messages.size() - 1) {
					View lastView = chatList.getChildAt(chatList
							.getLastVisiblePosition()
							- chatList.getFirstVisiblePosition());
					if (lastView != null) {
						int lastHeight = lastView.getMeasuredHeight();
						if (lastView.getTop() + lastHeight - chatList.getHeight() < (CommonUtils
								.dpToPx(130.0F))) {
							chatList.setSelection(messages.size() + 1);// 滚到最底部
						}
					}
				}
			}
		}
	}

	/**
	 * Focuses the input and shows the keyboard through the handler, so the request runs after the
	 * current call has returned.
	 */
	private Handler focusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			inputEdit.requestFocus(); // 让输入框获取焦点
			CommonUtils.showKeyboardDelayed(PrivateChatActivity.this, inputEdit);
			super.handleMessage(msg);
		}
	};

	private void requestInputFocus() {
		focusHandler.sendEmptyMessage(0);
	}

	private void showSslMessage(GroupChatContent message) {
		// Registers a message as read once; contains stops a second registration from resetting
		// removeTime and so restarting its countdown.
		if (!sslShownMessages.contains(message)) {
			System.out.println("add " + message.getContent());
			message.setSslRead(true);
			message.setRemoveTime(System.currentTimeMillis());
			sslShownMessages.add(message);
			messageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Every 300 ms, this deletes shown messages whose countdown has expired: the peer's after 9 s
	 * and the user's own after 1 s. Example: a peer message shown at t=0 is still kept at t=8.9 s
	 * and removed on the first tick at or after t=9 s.
	 */
	private Handler removeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!paused2) {
				ArrayList<GroupChatContent> toRemove = new ArrayList<GroupChatContent>();
				for (GroupChatContent message : sslShownMessages) {
					Long time = System.currentTimeMillis()
							- message.getRemoveTime();
					if (time >= 9000 && !message.getFrom().equals(currentUser.getId())) {
						System.out.println("remove " + message.getContent());
						toRemove.add(message);
					} else if (time >= 1000 && message.getFrom().equals(currentUser.getId())) {
						System.out.println("remove " + message.getContent());
						toRemove.add(message);
					}
				}

				if (!toRemove.isEmpty()) {
					// The order matters: the shown list first, then the store, then a list reload
					// so the rows disappear, and only then the cached voice or picture files.
					sslShownMessages.removeAll(toRemove);
					for (GroupChatContent message : toRemove) {
						ChatDataManager.getInstance().removeGroupMessage(targetId, message);
					}
					reloadMessages(false);

					for (GroupChatContent message : toRemove) {
						deleteLocalFile(message);
					}
				}

				// Reposted only while not paused; onPause also removes any pending tick.
				sendEmptyMessageDelayed(0, 300);
			}
		}
	};

	/**
	 * Every 400 ms, this scans the visible rows and marks peer text as read only after it has
	 * stayed on screen across two ticks at least 300 ms apart. Newly seen messages are queued for
	 * recheck, and their ids are sent to the server via mediaIdHandler.
	 */
	private Handler visibleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!paused2) {
				int firstVi = chatList.getFirstVisiblePosition();
				// Exclusive end of the scanned range, capped at the adapter count.
				int lastVi = firstVi + chatList.getChildCount();
				if (lastVi > messageAdapter.getCount()) {
					lastVi = messageAdapter.getCount();
				}

				ArrayList<GroupChatContent> toRecheck = new ArrayList<GroupChatContent>();
				for (int i = firstVi; i < lastVi; i++) {
					GroupChatContent content = (GroupChatContent) messageAdapter
							.getItem(i);
					if (content != null) {
						if (lastVi - 1 == i 
								&& isOtherTextMessage(content)) {
							View view = chatList.getChildAt(i - firstVi);
							System.out.println("check last "
									+ content.getContent() + " "
									+ view.getBottom() + " "
									+ (chatList.getBottom() - CommonUtils.dpToPx(80.0F)));
							if (view.getBottom() - (chatList.getBottom() - CommonUtils.dpToPx(50.0F)) > CommonUtils
									.dpToPx(6.0F)) {
								continue;
							}
						}

						if (isOtherTextMessage(content)) {
							if (!sslShownMessages.contains(content)) {
								// Second sighting: it counts as read only if more than 300 ms have
								// passed since the first sighting; otherwise the timer restarts
								// and the message waits for another tick.
								if (recheckMessages.contains(content)) {
									recheckMessages.remove(content);

									if (System.currentTimeMillis()
											- content.getCheckTime() > 300) {
										showSslMessage(content);
										System.out
												.println("check ok "
														+ content.getContent());
									} else {
										content.setCheckTime(System
												.currentTimeMillis());
										toRecheck.add(content);
										System.out
												.println("check fail time short"
														+ content.getContent());
									}
								} else {
									// First sighting: this records the time and queues the message
									// for the next tick.
									content.setCheckTime(System
											.currentTimeMillis());
									toRecheck.add(content);
									System.out
											.println("check fail not in"
													+ content.getContent());
								}
							}
						}
					}
				}

				// Any message not seen on this tick drops out of the recheck set, so scrolling
				// away resets its two-tick check.
				recheckMessages.clear();
				recheckMessages.addAll(toRecheck);

				sendMessageIdsDelayed(toRecheck);
				sendEmptyMessageDelayed(0, 400);
				// Redraws while any countdown runs, so the seconds-left labels in peer text rows
				// keep updating.
				if (!sslShownMessages.isEmpty()) {
					messageAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Set on a voice row while it plays; tapping stops playback.
	 */
	private OnClickListener stopPlayListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			recorder.stopPlayback();
		}
	};
	/**
	 * Reads the message from the row's tag, which bindVoice sets on rootLayout before attaching
	 * this listener.
	 */
	private OnClickListener playListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			GroupChatContent message = (GroupChatContent) arg0.getTag();

			recorder.downloadAndPlay(message.getParams().getFile_url(), message);
		}
	};

	/**
	 * True for messages from anyone but the current user whose type is "text"; only these go
	 * through the visibility read check.
	 */
	private boolean isOtherTextMessage(GroupChatContent message) {
		return !message.getFrom().equals(currentUser.getId()) 
			&& message.getParams().getMsg_type().equals("text");
	}

	/**
	 * True for the peer's picture and voice messages; these are counted in countMediaMessages and
	 * reported after playback or viewing.
	 */
	private boolean isOtherMediaMessage(GroupChatContent message) {
		return !message.getFrom().equals(currentUser.getId()) 
			&& (message.getParams().getMsg_type().equals("pic") || message.getParams().getMsg_type().equals("voice"));
	}

	private void switchInputMode(boolean toVoice) {
		// Voice mode hides the text row and keyboard and shows the attach button; text mode shows
		// the send button and focuses the field if text remains, otherwise it restores the hint
		// and shows the attach button.
		if (toVoice) {
			voiceRoot.setVisibility(View.VISIBLE);
			textRoot.setVisibility(View.GONE);
			sendBtn.setVisibility(View.GONE);
			picBtn.setVisibility(View.VISIBLE);

			CommonUtils.hideKeyboard(this,
					inputEdit);
		} else {
			voiceRoot.setVisibility(View.GONE);
			textRoot.setVisibility(View.VISIBLE);
			
			if (!inputEdit.getText().toString().equals("")) {
				sendBtn.setVisibility(View.VISIBLE);
				picBtn.setVisibility(View.INVISIBLE);
				requestInputFocus();
			} else {
				inputEdit.setHint("发送私密消息...");
				inputEdit.setHintTextColor(0xff999999);
				
				sendBtn.setVisibility(View.INVISIBLE);
				picBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Two-item menu for a failed outgoing message: the first item resends by message type (pic,
	 * voice or text), and the second deletes it from the store and reloads the list.
	 */
	public void showMessageMenu(GroupChatContent message) {
	
		final ArrayList<String> items = new ArrayList<String>();
		items.add("重新发送");
		items.add("删除");
		
		final GroupChatContent message2 = message;
		Dialog dialog = DialogUtils2
				.createTitledDialog(this,"")
				.setItems(items.toArray(new CharSequence[items.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface arg0, int arg1) {
								arg0.dismiss();
								CharSequence value = items.get(arg1);
								if (value.equals("重新发送")) {
									if (message2
											.getParams().getMsg_type()
											.equals("pic")) {
										resendMessage(message2);
									}else if (message2
											.getParams().getMsg_type()
											.equals("voice")) {
										resendVoice(message2);
									}else if (message2
											.getParams().getMsg_type()
											.equals("text")) {
										resendText(message2);
									}
										
								} else if (value.equals("删除")) {
									ChatDataManager.getInstance().removeGroupMessage(targetId,
											message2);
									reloadMessages(false);
								}
							}
						}).setTitle("请选择").create();
		dialog.show();
	}

	/**
	 * Marks the message as sending (-1), redraws its row if one is paired, then resends through
	 * ChatDataManager.
	 */
	public void resendText(GroupChatContent message) {
		message.setMid("-1");
		updateSendState(message);
		ChatDataManager.getInstance().sendSslChatMessage(message, true);
	}

	public void resendVoice(GroupChatContent message) {
		// A voice clip whose file_url is still a local path was never uploaded, so it goes back
		// through the recorder's upload; an http URL only needs the chat message resent.
		if (!CommonUtils.isHttpUrl(message.getParams().getFile_url())) {
			recorder.uploadRecord(message,message.getParams().getFile_url());
		}else {
			message.setMid("-1");
			updateSendState(message);
			ChatDataManager.getInstance().sendSslChatMessage(message, true);
		}
	}

	
	public void resendMessage(GroupChatContent message) {
		// An empty file_url means the upload never succeeded, so a new UploadTask runs directly,
		// outside the uploadTasks queue; its remove(this) then returns false and starts no queued
		// task.
		if (message.getParams().getFile_url().equals("")) {
			new UploadTask(message).executeOnExecutor(
					BaseRequest.executor);
		} else {
			message.setMid("-1");
			updateSendState(message);
			ChatDataManager.getInstance().sendSslChat(message, true);
		}
	}

	public void updateSendState(GroupChatContent message) {
		// Redraws only the row whose holder the adapter paired with this message through put; if
		// no holder comes back, nothing is redrawn here.
		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter.findKeyByValue(message);
		if (holder != null) {
			if (message.getParams().getMsg_type().equals("text")) {
				messageAdapter.bindText(holder, message);
			} else if (message.getParams().getMsg_type().equals("pic")) {
				messageAdapter.bindMePic(holder, message, null);
			} else if (message.getParams().getMsg_type().equals("voice")) {
				messageAdapter.bindVoice(holder, message);
			}
		}
	}

	@Override
	public void onRecordStart(Object tag) {

	}

	@Override
	public void onRecordEnd(Object tag) {

	}

	@Override
	public Object createRecordTag(String filePath, int voiceLength, int rate) {
		GroupChatContent message = new GroupChatContent();
		message.setTarget(targetId);
		message.setIsSendByP2P("true");
		message.setRid(targetId);

		message.setFrom(currentUser.getId());
		message.setType("chat4ssl");
		message.setSsl("true");
		message.setReaded(true);
		message.setMid("-1");
		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("voice");
		params.setFile_url(filePath);
		params.setLength(String.valueOf(voiceLength));
		message.setParams(params);

		ChatDataManager.getInstance().saveMessage(targetId, message);

		suspendConnection(true);

		return message;
	}

	@Override
	public void onUploadStart(Object tag) {
		GroupChatContent message = (GroupChatContent) tag;
		if (message.getMid().equals("-2")) {
			message.setMid("-1");
			MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter.findKeyByValue(message);
			if (holder != null) {
				messageAdapter.bindVoice(holder, message);
			}
		}
	}

	@Override
	public void onUploadResult(Object tag, UploadFileResultContent result, String tempFullPath) {

		GroupChatContent message = (GroupChatContent) tag;
		CommonUtils.renameFile(tempFullPath, CommonUtils.buildDownloadPath(result
				.getData().getUrl()));
		message.getParams().setFile_url(result.getData().getUrl());
		ChatDataManager.getInstance().sendSslChat(message, false);
		markNewChatRead();
	}

	@Override
	public void onUploadFailed(Object tag) {
		GroupChatContent message = (GroupChatContent) tag;
		message.setMid("-2");
		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter.findKeyByValue(message);
		if (holder != null) {
			messageAdapter.bindVoice(holder, message);
		}
	}	
	
	@Override
	public void onDownloadRequired(Object tag) {
		GroupChatContent message = (GroupChatContent) tag;
		message.setSendPercent(SEND_PERCENT_UPLOADING);
		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter
				.findKeyByValue(message);
		if (holder != null) {
			messageAdapter.bindVoice(holder, message);
		}
	}

	@Override
	public void onPlayError(Object tag) {
		GroupChatContent message = (GroupChatContent) tag;
		message.setSendPercent(SEND_PERCENT_FAILED);
		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter
				.findKeyByValue(message);
		if (holder != null) {
			messageAdapter.bindVoice(holder, message);
		} 
	}

	@Override
	public void onPlayStart(Object tag) {
		GroupChatContent message = (GroupChatContent) tag;
		message.setPlaying(true);
		message.setReaded(true);
		message.setSendPercent(SEND_PERCENT_PLAYING);
		
		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter
				.findKeyByValue(message);
		if (holder != null) {
			messageAdapter.bindVoice(holder, message);
		}
		
		scheduleMediaFetch(message);
	}

	@Override
	public void onPlayProgress(Object tag, int currentMs) {
		
	}

	@Override
	public void onPlayStop(Object tag) {
		GroupChatContent message = (GroupChatContent) tag;
		
		message.setPlaying(false);
		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter.findKeyByValue(message);
		if (!message.getFrom().equals(currentUser.getId())) {
			ChatDataManager.getInstance().removeGroupMessage(targetId, message);
			reloadMessages(false);
		} else {
			if (holder != null) {
				messageAdapter.bindVoice(holder, message);
			} 	
		}
	}
	
	/**
	 * File path handed to the camera app; onActivityResult reads it back for request code 8.
	 */
	private String photoPath = "";
	
	public void openCamera() {
		// The file name is the current time in milliseconds under IMAGE_DIR, so each capture gets
		// a new path.
		photoPath = AppConstants.IMAGE_DIR
				+ System.currentTimeMillis();
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}
	
	public void openAlbum() {
		ActivityNavigator.startPhotoSelector(this, false);
	}
	
	public void showAttachMenu() {
		
		CommonUtils.hideKeyboard(
				this, inputEdit);
	
		final ArrayList<String> items = new ArrayList<String>();
		items.add("相机");
		items.add("从相册选择");
		items.add("取消");
		
		Dialog dialog = DialogUtils2
				.createTitledDialog(this,"")
				.setItems(items.toArray(new CharSequence[items.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface arg0, int arg1) {
								arg0.dismiss();
								CharSequence value = items.get(arg1);
								if (value.equals("相机")) {
									openCamera();
								} else if (value.equals("从相册选择")) {
									openAlbum();
								}
							}
						}).setTitle("请选择").create();
		dialog.show();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 8 is the camera capture started in openCamera; the captured file is first turned
		// into a temporary upload copy, and an empty or null result sends nothing.
		if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				String tmp = CommonUtils
						.createTempUploadImage(photoPath);
				if (tmp != null && !tmp.equals("")) {
					sendPicture(tmp);
				}
			}
		} else if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// Results for request code 11 carry a serializable list of paths under
				// "key_photos"; each path is sent as its own picture.
				List<String> photoPaths = (List<String>) bundle
						.getSerializable("key_photos");
				for (String tmp : photoPaths) {
					sendPicture(tmp);
				}
			}
		}
	}

	public void sendPicture(String fakePath) {
		// Creates a local picture message sized from the file, saves it so it appears at once, and
		// queues its upload.
		GroupChatContent message = new GroupChatContent();
		message.setTarget(targetId);
		message.setIsSendByP2P("true");
		message.setRid(targetId);

		message.setFrom(currentUser.getId());
		message.setType("chat4ssl");
		message.setSsl("true");
		message.setMid("-1");

		int[] size = CommonUtils.getImageSizeFromFile(fakePath);

		GroupChatContent.Params params = new GroupChatContent.Params();
		params.setMsg_type("pic");
		params.setFake_file_path(fakePath);
		params.setWidth(String.valueOf(size[0]));
		params.setHeight(String.valueOf(size[1]));
		message.setParams(params);

		ChatDataManager.getInstance().saveMessage(targetId, message);

		// uploads run one after another; only start when nothing else is queued
		UploadTask uploadTask = new UploadTask(message);
		uploadTasks.add(uploadTask);
		// The first task in an empty queue starts at once; later ones wait until onUploadFinished
		// starts them.
		if (uploadTasks.size() == 1) {
			uploadTask.executeOnExecutor(
					BaseRequest.executor);
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		paused2 = true;

		recorder.cancelPlayback();
		removeHandler.removeMessages(0);
		visibleHandler.removeMessages(0);
		ChatDataManager.getInstance().setNewMessageCount(targetId, countMediaMessages());
		stopCheckNet();
	}

	@Override
	public boolean onCustomEvent(Object param) {
		// Reloads only for private messages belonging to this chat, and only when the app is not
		// in groups mode.
		if (param instanceof GroupChatContent) { 
			GroupChatContent content = (GroupChatContent) param;
			if (content != null
					&& content.getSsl().equals("true") && targetId.equals(content.getSSLChatID())
					&& !CommonUtils.isInGroupsMode(IKanApplication.appContext)) {
				reloadMessages(false);
			}
		}
		return super.onCustomEvent(param);
	}
	
	private void sendMessageIdsDelayed(ArrayList<GroupChatContent> toRecheck) {
		// Collects the mids of peer text messages and sends them together as one request after 1
		// s; an empty list sends nothing.
		ArrayList<String> mids = new ArrayList<String>();
		for (GroupChatContent message : toRecheck) {
			if (isOtherTextMessage(message)) {
				mids.add(message.getMid());
			}
		}
		
		if (!mids.isEmpty()) {
			Message msg2 = mediaIdHandler.obtainMessage();
			msg2.obj = mids;
			mediaIdHandler.sendMessageDelayed(msg2, 1000);
		}
	}

	private void scheduleMediaFetch(GroupChatContent message) {
		// Reports a single peer media message's mid 1 s later; other messages are ignored.
		if (isOtherMediaMessage(message)) {
			Message msg = mediaIdHandler.obtainMessage();
			msg.obj = message.getMid();
			mediaIdHandler.sendMessageDelayed(msg, 1000);
		}
	}
	
	/**
	 * Accepts either one mid (a String) or a list of mids, and issues a JoinListRequest for them.
	 */
	private Handler mediaIdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			ArrayList<String> mids = new ArrayList<String>();

			if (msg.obj instanceof String) {
				mids.add((String) msg.obj);
			} else if (msg.obj instanceof ArrayList<?>) {
				mids = (ArrayList<String>) msg.obj;
			}

			JoinListRequest request = new JoinListRequest(mids);
			request.execute2();
		}
	};
	

	/**
	 * Queue of picture uploads run one at a time; the head of the list is the running task.
	 */
	private ArrayList<UploadTask> uploadTasks = new ArrayList<UploadTask>();

	/**
	 * Uploads one picture on BaseRequest.executor, drives the row's progress overlay through
	 * progressHandler, and on success sends the chat message with the uploaded file's details.
	 */
	public class UploadTask extends AsyncTask<Void, Integer, Void> {
		private UploadFileResultContent uploadResult = null;
		private GroupChatContent message;

		UploadTask(GroupChatContent message) {
			this.message = message;
		}

		/**
		 * Runs on the background thread; the result is kept in a field for onUploadFinished on the
		 * main thread.
		 */
		protected Void upload(Void... params) {
			uploadResult = ServerApi.uploadFile(message.getParams()
					.getMsg_type(), message.getParams().getFake_file_path(), progressHandler);
			return null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return upload(params);
		}
		
		@Override
		protected void onPreExecute() {
			progressHandler.sendEmptyMessage(0);
			super.onPreExecute();
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Void result) {
			onUploadFinished(result);
		}
		
		protected void onUploadFinished(Void result) {
			// On success this sends 100 before sending the message; on failure it marks the
			// message failed. Either way, the finished task is removed from the queue and the next
			// one is started.
			super.onPostExecute(result);

			if (CommonUtils.checkResponseSuccess(uploadResult,
					PrivateChatActivity.this, false)) {
				// Moves the local file to the path toRelativeLinkPath builds from the returned
				// URL; deleteLocalFile later deletes a picture through that same path.
				CommonUtils.renameFile(message.getParams()
						.getFake_file_path(), CommonUtils
						.toRelativeLinkPath(uploadResult.getData().getUrl()));
				message.getParams().setFile_url(uploadResult.getData().getUrl());
				message.getParams().setHeight(String.valueOf(uploadResult.getData().getHeight()));
				message.getParams().setWidth(String.valueOf(uploadResult.getData().getWidth()));
				message.getParams().setSize(uploadResult.getData().getSize());
				progressHandler.sendEmptyMessage(100);
				ChatDataManager.getInstance().sendSslChat(message, false);
				markNewChatRead();
			} else {
				progressHandler.sendEmptyMessage(-9527);
			}

			// Only a task that was in the queue advances it, and the next one runs only when tasks
			// remain.
			if (uploadTasks.remove(this) && !uploadTasks.isEmpty()) {
				uploadTasks.get(0).executeOnExecutor(
						BaseRequest.executor);
			}
		}

		@SuppressLint("HandlerLeak")
		private Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) messageAdapter
						.findKeyByValue(message);
				// Non-negative values are taken as the upload percentage, which bindMePic draws as
				// an overlay covering the part not yet uploaded.
				if (msg.what >= 0) {
					message.setSendPercent(msg.what);
				} else if (msg.what == -9527) {
					// -9527 marks a failed upload
					message.setSendPercent(0);
					message.setMid("-2");
				}

				if (holder != null) {
					messageAdapter.bindMePic(holder, message, null);
				}
			}
		};
	}
	
	/**
	 * Last socket state shown in the input bar, so the UI changes only when the state string
	 * changes.
	 */
	private String lastNetState = "";

	/**
	 * Polls ChatDataManager's socket state every second while not paused, and maps it to the
	 * failed, connecting or connected input-bar look; unknown states change nothing but keep the
	 * polling going.
	 */
	private Handler netCheckHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!paused2) {
				String state = ChatDataManager.getInstance().socketConnectState;

				if (lastNetState.equals(state)) {
					netCheckHandler.sendEmptyMessageDelayed(0, 1000);
					return;
				}

				System.out.println("mCheckNetHandler  " + state);

				lastNetState = state;
				if (state.equals("SOCKET_CONNECT_FIAL") || state.equals("SOCKET_CONNECT_NONE_FAIL") 
						|| state.equals("SOCKET_CONNECT_NONE")) {
					showConnectFailed();
				} else if (state.equals("SOCKET_CONNECT_START"))
				{
					showConnecting();
				} else if (state.equals("SOCKET_CONNECT_OK"))// 成功
				{
					showConnected();
				} 

				netCheckHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	/**
	 * An immediate check posts what=200, which the handler treats like any tick; the delayed path
	 * posts what=0.
	 */
	private void startCheckNet(boolean isNow) {
		System.out.println("startCheckNet");
		netCheckHandler.removeMessages(0);
		if (isNow) {
			netCheckHandler.sendEmptyMessage(200);
		} else {
			netCheckHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	/**
	 * Removes only what=0 messages; later ticks also stop because the handler checks paused2.
	 */
	private void stopCheckNet() {
		System.out.println("stopCheckNet");
		netCheckHandler.removeMessages(0);
	}

	private void showConnectFailed() {
		// Clears any typed text and covers the input bar; tapping the cover restarts the global
		// notify connection and polls right away.
		inputEdit.setText("");
		inputEdit.setHint("连接失败,点击重连");
		inputEdit.clearFocus();
		inputEdit.setHintTextColor(0xfffb5130);

		bottomCover.setVisibility(View.VISIBLE);
		bottomCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChatDataManager.getInstance().startGlobalNotify(false);
				startCheckNet(true);
			}
		});
	}

	private void showConnecting() {
		// Covers the input bar with a click listener that does nothing, so taps cannot reach the
		// input while connecting.
		inputEdit.setText("");
		inputEdit.setHint("连接中...");
		inputEdit.clearFocus();
		inputEdit.setHintTextColor(0xff999999);

		bottomCover.setVisibility(View.VISIBLE);
		bottomCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
	}

	private void showConnected() {
		// Restores the normal hint and uncovers the input; text cleared while the bar was covered
		// is not restored.
		inputEdit.setHint("发送私密消息...");
		inputEdit.setHintTextColor(0xff999999);

		bottomCover.setVisibility(View.GONE);
	}
	
	@Override
	public void onBroadcastEvent(int message, Object param) {
		super.onBroadcastEvent(message, param);
		
		// For broadcast 14 the param is cast to String and compared with targetId; on a match the
		// list redraws and read messages start their countdown.
		if (message == 14 && ((String)param).equals(targetId)) {
			this.messageAdapter.notifyDataSetChanged();
			refreshSslReads();
		}
	}
	
	private void refreshSslReads() {
		// Sends every message flagged sslRead through showSslMessage, so read state that came from
		// the store also starts a countdown.
		for (GroupChatContent content : messages) {
			if (content.isSslRead()) {
				showSslMessage(content);
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any finger-up anywhere on the screen closes the image popup, so a peer picture stays
		// visible only while the long press is held.
		if (popupMenu != null && ev.getAction() == MotionEvent.ACTION_UP) {
			popupMenu.dismiss();
		}

		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Adapter over the activity's `messages` field, with one inflate-and-bind method per row type;
	 * holders of own rows and voice rows are paired with their message through put, so activity
	 * callbacks can redraw one row without a full refresh.
	 */
	public class MessageAdapter extends KeyedBaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			// A null list is shown as empty.
			return messages == null ? 0 : messages.size();
		}

		@Override
		public Object getItem(int arg0) {
			return messages == null || arg0 >= messages.size() ? null : messages.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Must exceed the largest VIEW_TYPE value (12).
			return 13;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Dispatches on the row type; each builder reuses convertView's holder when a row is
			// recycled.
			int type = getItemViewType(position);

			if (type == VIEW_TYPE_ME_TEXT) {
				return getMeTextView(position, convertView);
			} else if (type == VIEW_TYPE_OTHER_TEXT) {
				return getOtherTextView(position, convertView);
			} else if (type == VIEW_TYPE_ME_PIC) {
				return getMePicView(position, convertView);
			} else if (type == VIEW_TYPE_OTHER_PIC) {
				return getOtherPicView(position, convertView);
			} else if (type == VIEW_TYPE_ME_VOICE) {
				return getMeVoiceView(position, convertView);
			} else if (type == VIEW_TYPE_OTHER_VOICE) {
				return getOtherVoiceView(position, convertView);
			} else if (type == VIEW_TYPE_SYSTEM) {
				return getSystemView(position, convertView);
			} else if (type == VIEW_TYPE_PLACEHOLDER) {
				return getPlaceholderView(position, convertView);
			}

			return null;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		}

		/**
		 * Shows a system message's content text in a single status line.
		 */
		public View getSystemView(int pos, View convertView) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.chat_me_text_invite_stat, null);
				holder.statText = (TextView) convertView
						.findViewById(R.id.chat_stat_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupChatContent message = (GroupChatContent) getItem(pos);
			if (message != null) {
				holder.statText.setText(message.getContent());
			}

			return convertView;
		}


		/**
		 * Inflates an empty row layout and binds no data to it.
		 */
		public View getPlaceholderView(int pos, View convertView) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.chat_dirty_listarray, null);
			}

			return convertView;
		}

		/**
		 * Peer text row with the self-destruct countdown; it calls no put, so updateSendState
		 * never finds these rows.
		 */
		public View getOtherTextView(int pos, View convertView) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_private_chat_other_text, null);
				bindCommonViews(holder, convertView);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_root);
				holder.contentText = (TextView) convertView
						.findViewById(R.id.chat_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupChatContent message = getContentAt(pos);
			
			// Replaces any listener left on a recycled row with one that does nothing.
			holder.rootLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
				}
			});
			
			if (message.isSslRead()) {
				// seconds left until the read message is destroyed
				int second = (int) (10 - ((System.currentTimeMillis() - message
						.getRemoveTime()) / 1000));

				// Past the 10 s mark the value turns negative and is shown as 1, until
				// removeHandler's 9 s rule removes the row.
				if (second < 0) {
					second = 1;
				}

				holder.statusText.setText(second + "秒后销毁");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				holder.statusText.setVisibility(View.GONE);
			}

			holder.timeText.setText(CommonUtils.formatSendStatus(message.getMid()));
			holder.contentText.setText(message.getContent());
			CommonUtils.bindLinkifyClick(holder.contentText, holder.rootLayout);

			// Peer avatar; tapping it opens the peer's profile unless the peer id equals the
			// current user's.
			final GroupInfoContent.GroupUser otherUser = ChatDataManager.getInstance().getGroupUser(getChatId());
			if (otherUser != null) {
				ImageLoader.getInstance().displayImage(otherUser.getAvatar(),
						holder.avatar, DefaultBitmaps.getTransparent(),
						resourceHolder);
				holder.avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!otherUser.getUser_id().equals(currentUser.getId())) {
							ActivityNavigator.startUserInfo(PrivateChatActivity.this, otherUser);
						}
					}
				});
			}

			holder.nickname.setVisibility(View.GONE);

			return convertView;
		}

		/**
		 * Own text row; it is paired with the raw list item and then bound through bindText, which
		 * updateSendState also uses.
		 */
		public View getMeTextView(int pos, View convertView) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_private_chat_me_text, null);
				bindCommonViews(holder, convertView);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_root);
				holder.contentText = (TextView) convertView
						.findViewById(R.id.chat_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			GroupChatContent message = getContentAt(pos);
			
			put(holder, (GroupChatContent) getItem(pos));
			bindText(holder, message);

			return convertView;
		}

		/**
		 * Peer voice row; it is paired through put so playback callbacks can redraw it, and
		 * binding is left to bindVoice.
		 */
		public View getOtherVoiceView(int pos, View convertView) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_private_chat_other_voice, null);
				bindCommonViews(holder, convertView);

				holder.nickname = (TextView) convertView
						.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_root);
				holder.voiceIcon = (ImageView) convertView
						.findViewById(R.id.chat_voice_icon);
				holder.playingIcon = (ImageView) convertView
						.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRoot = (LinearLayout) convertView
						.findViewById(R.id.chat_send_root);

				holder.loadingBar = (ProgressBar) convertView
						.findViewById(R.id.chat_voice_loading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			GroupChatContent message = getContentAt(pos);
			put(holder, (GroupChatContent) getItem(pos));

			final GroupInfoContent.GroupUser otherUser = ChatDataManager.getInstance().getGroupUser(getChatId());
			if (otherUser != null) {
				ImageLoader.getInstance().displayImage(otherUser.getAvatar(),
						holder.avatar, DefaultBitmaps.getTransparent(),
						resourceHolder);
				holder.avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!otherUser.getUser_id().equals(currentUser.getId())) {
							// 不是本人
							ActivityNavigator.startUserInfo(PrivateChatActivity.this, otherUser);
						}
					}
				});
			}

			holder.nickname.setVisibility(View.GONE);
			

			bindVoice(holder, message);

			return convertView;
		}

		/**
		 * Own voice row with the current user's avatar; upload and playback state come from
		 * bindVoice.
		 */
		public View getMeVoiceView(int pos, View convertView) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_private_chat_me_voice, null);
				bindCommonViews(holder, convertView);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_root);
				holder.voiceIcon = (ImageView) convertView
						.findViewById(R.id.chat_voice_icon);
				holder.playingIcon = (ImageView) convertView
						.findViewById(R.id.chat_voice_playing_icon);
				holder.sendRoot = (LinearLayout) convertView
						.findViewById(R.id.chat_send_root);

				holder.loadingBar = (ProgressBar) convertView
						.findViewById(R.id.chat_voice_loading);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GroupChatContent message = getContentAt(pos);
			put(holder, (GroupChatContent) getItem(pos));
			ImageLoader.getInstance().displayImage(currentUser.getAvatar(),
					holder.avatar, DefaultBitmaps.getTransparent(),
					resourceHolder);

			bindVoice(holder, message);

			return convertView;
		}

		@SuppressLint("NewApi")
		public View getOtherPicView(int pos, View convertView) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_private_chat_other_pic, null);
				bindCommonViews(holder, convertView);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_root);
				holder.imgRoot = (RelativeLayout) convertView
						.findViewById(R.id.chat_img_root);
				holder.picView = (GifImageView) convertView
						.findViewById(R.id.chat_img);
				holder.sendRoot = (LinearLayout) convertView
						.findViewById(R.id.chat_send_root);
				holder.watchBtn = (Button) convertView
						.findViewById(R.id.chat_img_watch_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GroupChatContent message = getContentAt(pos);

			holder.picView.setImageResource(0);
			holder.timeText.setText(CommonUtils.formatSendStatus(message.getMid()));

			final GroupChatContent content = (GroupChatContent) getItem(pos);

			holder.picView.setImageDrawable(null);
			holder.picView.setImageResource(R.drawable.ssl_default_pic);
				
			holder.watchBtn.setBackgroundResource(R.drawable.private_chat_pic_btn_bg);
			holder.watchBtn.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					showImageMenu(message);
					return false;
				}
			});

			// The fixed 165×70dp size ignores the picture's own width and height.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imgRoot
					.getLayoutParams();
			lp.width = CommonUtils.dpToPx(165.0F);
			lp.height = CommonUtils.dpToPx(70.0F);
			holder.imgRoot.setLayoutParams(lp);

			final GroupInfoContent.GroupUser otherUser = ChatDataManager.getInstance().getGroupUser(getChatId());
			if (otherUser != null) {
				ImageLoader.getInstance().displayImage(otherUser.getAvatar(),
						holder.avatar, DefaultBitmaps.getTransparent(),
						resourceHolder);
				holder.avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!otherUser.getUser_id().equals(currentUser.getId())) {
							// 不是本人
							ActivityNavigator.startUserInfo(PrivateChatActivity.this, otherUser);
						}
					}
				});
			}

			holder.nickname.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.VISIBLE);
			holder.statusText.setVisibility(View.VISIBLE);
			holder.imgRoot.setBackgroundColor(0xff808081);

			return convertView;
		}
		
		private void showImageMenu(final GroupChatContent message) {
			// Opens the popup for the picture URL; when the image has loaded, it reports the mid,
			// deletes the message and reloads the list.
			popupMenu = new ImageScanDialog(PrivateChatActivity.this, new ImageScanDialog.ImageLoadedListener() {
				@Override
				public void onImageLoaded() {
					scheduleMediaFetch(message);
					ChatDataManager.getInstance().removeGroupMessage(targetId, message);
					reloadMessages(false);	
				}
			});
			popupMenu.showImage(message.getParams().getFile_url());
			popupMenu.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					popupMenu = null;
				}
			});
		}

		private void collectImageUrls(GroupChatContent content, ImagePreviewDialog dialog) {
			// Builds the preview gallery from the user's own non-sticker pictures. Adjacent
			// duplicate URLs collapse into one entry, and pos becomes the index whose entry holds
			// the tapped message. Example: URLs A, A, B with the tapped message second gives list
			// [A, B] and pos 0.
			ArrayList<String> urls = new ArrayList<String>();
			int pos = 0;

			for (GroupChatContent tmp : messages) {
				GroupChatContent sub = getSourceContent(tmp);
				if (sub.getFrom().equals(currentUser.getId())
						&& sub.getParams().getMsg_type().equals("pic")
						&& sub.getParams().getFace_type().equals("")) {
					if (urls.size() == 0
							|| !sub.getParams().getFile_url().equals(urls
									.get(urls.size() - 1))) {
						urls.add(sub.getParams().getFile_url());

						if (content.getMid().equals(tmp.getMid())) {
							pos = urls.size() - 1;
						}
					} else {
						if (content.getMid().equals(tmp.getMid())) {
							pos = urls.size() - 1;
						}
					}
				}
			}

			dialog.showUrls(urls, pos);
		}

		/**
		 * Own picture row; binding is left to bindMePic, which upload progress also calls.
		 */
		public View getMePicView(int pos, View convertView) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listarray_private_chat_me_pic, null);
				bindCommonViews(holder, convertView);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.chat_nickname);
				holder.rootLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_root);
				holder.imgRoot = (RelativeLayout) convertView
						.findViewById(R.id.chat_img_root);
				holder.picView = (GifImageView) convertView
						.findViewById(R.id.chat_img);
				holder.sendLayer = (ImageView) convertView
						.findViewById(R.id.chat_send_layer);
				holder.sendRateText = (TextView) convertView
						.findViewById(R.id.chat_send_rate);
				holder.sendRoot = (LinearLayout) convertView
						.findViewById(R.id.chat_send_root);
				holder.extraIcon = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			GroupChatContent message = getContentAt(pos);
			put(holder, (GroupChatContent) getItem(pos));
			
			bindMePic(holder, message, (GroupChatContent) getItem(pos));
			return convertView;
		}

		@SuppressLint("NewApi")
		public void bindMePic(ViewHolder holder, final GroupChatContent message, final GroupChatContent content2) {
			
			holder.picView.setImageResource(0);
			
			holder.timeText.setText(CommonUtils.formatSendStatus(message.getMid()));
			if (message.isSslRead()) {
				holder.statusText.setText("已读");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				holder.statusText.setVisibility(View.GONE);
			}

			// Unparseable dimensions fall back to 0.
			int width = (int) CommonUtils.parseFloatOrDefault(message
					.getParams().getWidth(), 0);
			int height = (int) CommonUtils.parseFloatOrDefault(message
					.getParams().getHeight(), 0);

			float scale = (float) width / (float) height;

			// When both sides are too large, the side that overflows more is clamped. Example:
			// with limits 600×800, a 1200×900 picture has scale 1.33, which is not below 0.75, so
			// width becomes 600 and height 600 / 1.33 = 450.
			if (width > maxBubbleWidth && height > maxBubbleHeight) {
				if (scale < (float) maxBubbleWidth / maxBubbleHeight) {
					height = maxBubbleHeight;
					width = (int) (height * scale);
				} else {
					width = maxBubbleWidth;
					height = (int) (width / scale);
				}
			} else if (width <= maxBubbleWidth && height <= maxBubbleHeight) {
				// A picture smaller than both minimums is widened to the minimum width, keeping
				// its aspect ratio.
				if (width < minBubbleWidth && height < minBubbleHeight) {
					width = minBubbleWidth;
					height = (int) (width / scale);
				}
			} else if (width > maxBubbleWidth) {
				width = maxBubbleWidth;
				height = (int) (width / scale);

				if (height < minBubbleHeight) {
					height = minBubbleHeight;
				}
			} else {
				// Only the height overflows: the height is clamped and the width follows the
				// ratio, but never below the minimum width.
				height = maxBubbleHeight;
				width = (int) (height * scale);

				if (width < minBubbleWidth) {
					width = minBubbleWidth;
				}
			}

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imgRoot
					.getLayoutParams();
			lp.width = width;
			lp.height = height;
			holder.imgRoot.setLayoutParams(lp);
			holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
			holder.sendRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
			holder.sendRoot.setOnClickListener(new CommonUtils.NoOpClickListener());

			// 载入图片
			holder.picView.setImageDrawable(null);
			holder.picView.setImageResource(R.drawable.transparent);

			// Branch for the messages isFake reports, which get the upload overlay and the failed
			// state.
			if (message.isFake()) {
				holder.extraIcon.setVisibility(View.GONE);
				if (message.getSendPercent() > 0
						&& message.getSendPercent() < 100) {
					if (message.getParams().getFace_type().length() > 0) {
						holder.sendLayer.setVisibility(View.GONE);
						holder.sendRateText.setVisibility(View.GONE);
					} else {
						holder.sendRateText.setVisibility(View.VISIBLE);
						holder.sendLayer.setVisibility(View.VISIBLE);
					}
					holder.sendRateText.setText(message.getSendPercent() + "%");

					RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) holder.sendLayer
							.getLayoutParams();
					// The overlay covers the part not yet uploaded: a 400 px tall bubble at 30%
					// gets a 280 px overlay.
					lp2.height = height * (100 - message.getSendPercent())
							/ 100;
					holder.sendLayer.setLayoutParams(lp2);
				} else {
					holder.sendRateText.setVisibility(View.INVISIBLE);
					holder.sendLayer.setVisibility(View.INVISIBLE);
				}

				// A failed non-sticker upload gets the error bubble and opens the resend menu on
				// tap.
				if (message.getMid().equals("-2")) {
					holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					
					if (message.getParams().getFace_type().equals("")) {
						holder.sendRoot.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								showMessageMenu(message);
							}
						});
					} else {
						holder.sendRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
					}
				} else {
					holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
					holder.sendRoot.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.sendRoot.setOnClickListener(new CommonUtils.NoOpClickListener());
				}

				// A sticker with a known resource shows that resource; otherwise an uploaded URL
				// is loaded, or else the local file from fake_file_path.
				if (!message.getParams().getFace_type().equals("")
						&& AppConstants.findFaceResId(message.getParams()
								.getFile_url()) != null) {
					holder.picView.setImageResource(AppConstants
							.findFaceResId(message.getParams().getFile_url()));
				} else if (!message.getParams().getFile_url().equals("")) {
					ImageLoader.getInstance().displayImage(
							message.getParams().getFile_url(), holder.picView,
							DefaultBitmaps.getTransparent(),
							resourceHolder);
				} else {
					ImageLoader.getInstance().displayImageNetwork(
							message.getParams().getFake_file_path(),
							holder.picView, DefaultBitmaps.getTransparent(),
							resourceHolder);
				}

				if (message.getParams().getFace_type().equals("")) {
					holder.picView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							showMessageMenu(message);
						}
					});
				} else {
					holder.picView.setOnClickListener(new CommonUtils.NoOpClickListener());
				}
			} else {
				holder.sendRateText.setVisibility(View.INVISIBLE);
				holder.sendLayer.setVisibility(View.INVISIBLE);
				
				if (!message.getParams().getFace_type().equals("")
						&& AppConstants.findFaceResId(message.getParams()
								.getFile_url()) != null) {
					holder.picView.setImageResource(AppConstants
							.findFaceResId(message.getParams().getFile_url()));
				} else {
					ImageLoader.getInstance().displayImage(
							message.getParams().getFile_url(), holder.picView,
							DefaultBitmaps.getTransparent(),
							resourceHolder);
				}
				// A new preview dialog is created on each bind; a tap fills it with the gallery,
				// starting from the list item when one was passed.
				final ImagePreviewDialog preview = new ImagePreviewDialog(PrivateChatActivity.this);
				
				if (message.getParams().getFace_type().equals("")) {
					holder.picView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (content2 == null) {
								collectImageUrls(message, preview);
							} else {
								collectImageUrls(content2, preview);
							}
						}
					});
				} else {
					holder.picView.setOnClickListener(new CommonUtils.NoOpClickListener());
				}
			}

			ImageLoader.getInstance().displayImage(currentUser.getAvatar(),
					holder.avatar, DefaultBitmaps.getTransparent(), resourceHolder);
			// Stickers get no overlay, labels or bubble backgrounds; other pictures get the grey
			// image background and visible labels.
			if (message.getParams().getFace_type().length() > 0) {
				holder.sendLayer.setVisibility(View.GONE);
				holder.sendRateText.setVisibility(View.GONE);
				holder.extraIcon.setVisibility(View.GONE);
				holder.timeText.setVisibility(View.GONE);
				holder.statusText.setVisibility(View.GONE);
				
				holder.sendRoot.setBackgroundResource(0);
				holder.imgRoot.setBackgroundResource(0);
				
			} else {
				holder.extraIcon.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.imgRoot.setBackgroundColor(0xff808081);
			}
		}

		/**
		 * Row data for a position, resolved to its source message when it has one.
		 */
		public GroupChatContent getContentAt(int pos) {
			return getSourceContent((GroupChatContent) getItem(pos));
		}

		/**
		 * Returns params.source_msg when present; otherwise the message itself, including when
		 * params is null.
		 */
		public GroupChatContent getSourceContent(GroupChatContent content) {
			GroupChatContent source;

			if (content.getParams() != null) {
				if (content.getParams().getSource_msg() != null){
					source = content.getParams().getSource_msg();
				} else {
					source = content;
				}
			} else {
				source = content;
			}
			return source;
		}

		/**
		 * Draws a voice row's state: failed (error bubble plus resend menu), sending (loading
		 * bar), playing (animation, tap to stop), downloading (loading bar) or idle (tap to play).
		 * The message is stored as the row tag for playListener.
		 */
		public void bindVoice(ViewHolder holder, GroupChatContent message) {
			holder.rootLayout.setTag(message);
			holder.timeText.setText(CommonUtils.formatSendStatus(message.getMid()));
			if (message.isSslRead()) {
				holder.statusText.setText("已读");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				holder.statusText.setVisibility(View.GONE);
			}
			

			// A clip already marked as readed gets one icon and an unplayed clip the other;
			// onPlayStart sets the flag.
			if (message.isReaded()) {
				holder.voiceIcon
						.setImageResource(R.drawable.chat_voice_not_play_icon);
			} else {
				holder.voiceIcon
						.setImageResource(R.drawable.chat_voice_playing_icon);
			}
			final GroupChatContent message2 = message;
			if (message.isFake()) {
				if (message.getMid().equals("-2")) {
					holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.sendRoot.setPadding(0, 0, 0, 0);
					
					holder.rootLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							showMessageMenu(message2);
						}
					});

					holder.loadingBar.setVisibility(View.INVISIBLE);
					holder.playingIcon.setVisibility(View.INVISIBLE);
					holder.voiceIcon.setVisibility(View.VISIBLE);
				} else {
					
					holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
					holder.sendRoot.setPadding(0, 0, 0, 0);
					holder.rootLayout.setOnClickListener(new CommonUtils.NoOpClickListener());

					holder.loadingBar.setVisibility(View.VISIBLE);
					holder.playingIcon.setVisibility(View.INVISIBLE);
					holder.voiceIcon.setVisibility(View.INVISIBLE);
					
					// For a clip still sending, this later background overrides the one set a few
					// lines above.
					holder.sendRoot.setBackgroundResource(R.drawable.ssl_chat_bg);
					holder.rootLayout.setOnClickListener(new CommonUtils.NoOpClickListener());
				}
			} else {
				if (message.getFrom().equals(currentUser.getId())) {
					holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
				} else {
					holder.sendRoot.setBackgroundResource(R.drawable.chat_bubble_left_bg_secret);
				}
				holder.sendRoot.setPadding(0, 0, 0, 0);
				
				// The playing animation starts only if it is not running yet, and the idle branch
				// stops it, so rebinding never restarts it mid-play.
				if (message.isPlaying()) {
					holder.voiceIcon.setVisibility(View.INVISIBLE);
					holder.loadingBar.setVisibility(View.INVISIBLE);
					holder.playingIcon.setVisibility(View.VISIBLE);

					AnimationDrawable animationDrawable = (AnimationDrawable) holder.playingIcon
							.getDrawable();
					if (!animationDrawable.isRunning()) {
						animationDrawable.start();
					}

					holder.rootLayout
							.setOnClickListener(stopPlayListener);
				} else if (message.getSendPercent() == -2) {
					holder.voiceIcon.setVisibility(View.INVISIBLE);
					holder.playingIcon.setVisibility(View.INVISIBLE);
					holder.loadingBar.setVisibility(View.VISIBLE);
					holder.rootLayout.setOnClickListener(new CommonUtils.NoOpClickListener());
				} else {
					holder.voiceIcon.setVisibility(View.VISIBLE);
					holder.playingIcon.setVisibility(View.INVISIBLE);
					holder.loadingBar.setVisibility(View.INVISIBLE);

					AnimationDrawable animationDrawable = (AnimationDrawable) holder.playingIcon
							.getDrawable();
					if (animationDrawable.isRunning()) {
						animationDrawable.stop();
					}

					holder.rootLayout
							.setOnClickListener(playListener);
				}
			}
		}

		/**
		 * Own text bubble: it draws the read label and content, and a failed send (-2) gets the
		 * error bubble and opens the resend menu.
		 */
		public void bindText(ViewHolder holder, GroupChatContent message) {
			holder.timeText.setText(CommonUtils.formatSendStatus(message.getMid()));
			if (message.isSslRead()) {
				holder.statusText.setText("已读");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				holder.statusText.setVisibility(View.GONE);
			}
			
			holder.contentText.setText(message.getContent());
			CommonUtils.bindLinkifyClick(holder.contentText, holder.rootLayout);
			ImageLoader.getInstance().displayImage(currentUser.getAvatar(),
					holder.avatar, DefaultBitmaps.getTransparent(),
					resourceHolder);
			
			final GroupChatContent message2 = message;
			if (message.isFake()) {
				if (message.getMid().equals("-2")) {
					holder.rootLayout.setBackgroundResource(R.drawable.chat_bubble_wrong_bg);
					holder.rootLayout.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.rootLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showMessageMenu(message2);
						}
					});
				}else {
					holder.rootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
					holder.rootLayout.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
					holder.rootLayout.setOnClickListener(new CommonUtils.NoOpClickListener());
				}
			} else {
				holder.rootLayout.setBackgroundResource(R.drawable.chat_bubble_right_bg_secret);
				holder.rootLayout.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
				holder.rootLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});
			}
		}

		/**
		 * Looks up the avatar, time and status views shared by the layouts and hides the status
		 * label until a bind method shows it.
		 */
		public void bindCommonViews(ViewHolder holder, View convertView) {
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.chat_avatar);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.chat_time);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.chat_score);
			holder.statusText.setVisibility(View.GONE);
			
		}

		/**
		 * Holds the views of one row; a given layout fills only the fields it contains, and the
		 * rest stay null.
		 */
		public class ViewHolder {

			ImageView avatar;
			TextView nickname;
			TextView timeText;
			TextView statusText;

			ImageView statusIcon;
			LinearLayout rootLayout;

			RelativeLayout imgRoot;
			GifImageView picView;
			Button watchBtn;
			ImageView sendLayer;
			TextView sendRateText;
			LinearLayout sendRoot;

			TextView contentText;

			ImageView voiceIcon;
			ImageView playingIcon;
			ProgressBar loadingBar;
			TextView statText;
			ImageView extraIcon;
		}

		/**
		 * Maps task-event message types, and the level or status value where one applies, to
		 * icons; anything unmatched, including null params, gives the transparent drawable.
		 */
		public int getTaskIconRes(GroupChatContent messageContent2) {
			int resId = R.drawable.transparent;

			if (messageContent2.getParams() != null) {
				if (messageContent2.getParams().getMsg_type().equals("tomato_clock_success")) {
					resId = R.drawable.tomato_70_70;
				}else if (messageContent2.getParams().getMsg_type().equals("add_owner")) {
					resId = R.drawable.icon_task_claim;
				} else if (messageContent2.getParams().getMsg_type().equals("end_date")) {
					resId = R.drawable.icon_task_end_date;
				} else if (messageContent2.getParams().getMsg_type().equals("create")) {
					resId = R.drawable.icon_task_create;
				} else if (messageContent2.getParams().getMsg_type().equals("del_owner")) {
					resId = R.drawable.icon_task_delete;
				} else if (messageContent2.getParams().getMsg_type().equals("task_comment")) {
					resId = R.drawable.icon_task_comment;
				} else if (messageContent2.getParams().getMsg_type().equals("level")) {
					if (messageContent2.getParams().getValue().equals("1-normal")) {
						resId = R.drawable.icon_task_gray_flag;
					} else if (messageContent2.getParams().getValue().equals("2-important")) {
						resId = R.drawable.icon_task_green_flag;
					} else if (messageContent2.getParams().getValue().equals("3-very_important")) {
						resId = R.drawable.icon_task_red_flag;
					}
				} else if (messageContent2.getParams().getMsg_type().equals("owner_statu")) {
					if (messageContent2.getParams().getValue().equals("5-complete")) {
						resId = R.drawable.icon_task_complete;
					} else if (messageContent2.getParams().getValue().equals("6-not_complete")) {
						resId = R.drawable.icon_task_not_complete;
					}
				} 
			}

			return resId;
		}

		@Override
		public int getItemViewType(int index) {

			GroupChatContent content = getContentAt(index);

			GroupChatContent sourceContent = (GroupChatContent) getItem(index);

			if (content.getType().equals("system")) {
				if (content.getParams() != null) {
					String msgType = content.getParams().getMsg_type();
					if (msgType.equals("group_pay_notice") || msgType.equals("group_pay_will_exipre")) {
						return VIEW_TYPE_PAY_NOTICE;
					}
				}

				return VIEW_TYPE_SYSTEM;
			} else if (content.getType().equals("task_notice")) {
				return VIEW_TYPE_TASK_NOTICE;
			} else if (content != null && content != sourceContent && content.getMid().equals("")) {
				return VIEW_TYPE_PLACEHOLDER;
			} else if ((content.getType().equals("upload_file") && !content
					.getParams().getMsg_type().equals("pic"))
					|| content.getType().equals("share_file")) {
				// Own file rows require that the row is the list item itself and not a source
				// message it points to.
				if (content.getFrom().equals(currentUser.getId()) && sourceContent == content) {
					return VIEW_TYPE_ME_FILE;
				} else {
					return VIEW_TYPE_OTHER_FILE;
				}
			} else if (content.getFrom().equals(currentUser.getId()) && sourceContent == content) {
				if (content.getParams().getMsg_type().equals("text")) {
					return VIEW_TYPE_ME_TEXT;
				} else if (content.getParams().getMsg_type().equals("pic")) {
					return VIEW_TYPE_ME_PIC;
				} else if (content.getParams().getMsg_type().equals("voice")) {
					return VIEW_TYPE_ME_VOICE;
				} else {
					return VIEW_TYPE_PLACEHOLDER;
				}
			} else if (content.getParams().getMsg_type().equals("text")) {
				return VIEW_TYPE_OTHER_TEXT;
			} else if (content.getParams().getMsg_type().equals("pic")) {
				return VIEW_TYPE_OTHER_PIC;
			} else if (content.getParams().getMsg_type().equals("voice")) {
				return VIEW_TYPE_OTHER_VOICE;
			} 
			
			return VIEW_TYPE_PLACEHOLDER;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key clears this chat's cache, matching the title bar's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果是返回键
			ChatDataManager.getInstance().removeGroupChatCache(targetId);
		}

		return super.onKeyDown(keyCode, event);
	}

	private void loadHistory() {
		// Requests this chat's history by peer id while showing the loading header; on success, it
		// merges the data into the store, reloads and scrolls to the newest message, then stores
		// the count of peer media messages.
		historyLoader = new CodeRequest(getChatId());
		historyLoader.setListener(new RequestCallback() {
			@Override
			public void onStart() {
				pullRefresher.startLoading();
			}

			@Override
			public void onComplete(BaseContent response) {
				pullRefresher.hideHeader();
				historyLoader = null;
				
				if (CommonUtils.checkResponseSuccess(response, PrivateChatActivity.this, false)) {
					ChatListContent chatReponse = (ChatListContent) response;

					if (chatReponse.getData() != null) {
						ChatDataManager.getInstance().mergeGroupChat(targetId, chatReponse.getData());
						reloadMessages(true);
					}
					
					// Runs on any successful response, even when no data came back.
					ChatDataManager.getInstance().setNewMessageCount(targetId, countMediaMessages());
				}
			}
		});
		historyLoader.execute2();
	}

	private int countMediaMessages() {
		// Number of peer picture and voice messages currently in the list.
		int count = 0;
		for (GroupChatContent message : messages)
			if (isOtherMediaMessage(message))
				count++;

		return count;
	}
	
	public void deleteLocalFile(GroupChatContent message) {
		// Deletes the cached file behind a removed voice or picture message; a message without
		// params or with an empty file_url is skipped.
		if (message.getParams() == null || message.getParams().getFile_url().equals("")) {
			return;
		}

		if (message.getParams().getMsg_type().equals("voice")) {
			File file = CommonUtils.findCachedFile(message.getParams().getFile_url());
			if (file != null && file.exists()) {
				file.delete();
			}
		} else if (message.getParams().getMsg_type().equals("pic")) {
			CommonUtils.deleteFileIfNotDirectory(CommonUtils
					.toRelativeLinkPath(message.getParams().getFile_url()));
		}
	}

	private void updateEmptyHint() {
		// Sets the title hint: an empty chat whose history is not flagged new shows the
		// all-destroyed notice, while other empty chats and chats with no own message show the
		// self-destruct notice. The hint is cleared once the user has a message in the list.
		HistoryChatListContentEx history = ChatDataManager.getInstance().findChatHistory(targetId);
		
		if (messages.isEmpty()) {
			if (history != null && !history.isIs_new_chat()) {
				titleStateText.setText("所有消息已读,已自动销毁");
			} else {
				titleStateText.setText("私密会话消息将在对方阅读后自动销毁");
			}
		} else if (!hasMyMessage()) {
			titleStateText.setText("私密会话消息将在对方阅读后自动销毁");
		} else {
			titleStateText.setText("");
		}
	}

	private boolean hasMyMessage() {
		// True as soon as one message in the list was sent by the current user.
		for (GroupChatContent message : messages) {
			if (message.getFrom().equals(currentUser.getId())) {
				return true;
			}
		}
		return false;
	}

	private void markNewChatRead() {
		// Clears the new-chat flag on the first send and saves the history; later sends find it
		// already cleared and save nothing.
		HistoryChatListContentEx history = ChatDataManager.getInstance().findChatHistory(targetId);
		if (history != null && history.isIs_new_chat()) {
			history.setIs_new_chat(false);
			ChatDataManager.getInstance().saveChatHistory();
		}
	}
}
