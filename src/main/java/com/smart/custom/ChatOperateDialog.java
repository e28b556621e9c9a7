/*
 * Shows a bottom-anchored dialog of actions on one chat message: up, middle and down votes, a text
 * reply, and two actions that either build a task from the message or open a group-member picker
 * for it. The constructor binds the views and then starts LoadOperateTask, whose result fills in
 * the vote counts. When the user has already voted, that result also replaces every vote button's
 * listener with one that only shows a toast. Vote and reply actions dismiss the dialog before
 * starting VoteTask or ReplyTask on BaseRequest.executor; both tasks share one progress dialog and
 * report success through ChatOperateListener. The sourceType string, read through isFromGroup,
 * decides which id slots the server calls and CreateAndModifyTask receive.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.DialogUtils;
import com.smart.base.UserSession;
import com.smart.base.ActivityNavigator;
import com.smart.content.BaseContent;
import com.smart.content.ChatCommentResult;
import com.smart.content.ChatOperateContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Dialog for one GroupChatContent message, opened from an Activity that also receives the
 * navigation, keyboard and access-check calls made here.
 */
public class ChatOperateDialog extends Dialog {

	/**
	 * Assigned in setupDialog and captured by the click listeners for access checks, keyboard
	 * handling and navigation.
	 */
	private Activity activity = null;
	/**
	 * One progress dialog, shared by VoteTask, ReplyTask and every CreateAndModifyTask callback in
	 * this class, so overlapping requests show and close the same window.
	 */
	private ProgressDialog progressDialog;
	/**
	 * May be null; each callback checks it before use.
	 */
	private ChatOperateListener listener = null;

	private ImageView likeBtn;
	private ImageView dislikeBtn;
    private ImageView middleBtn;

    private RelativeLayout replyBtn;
    private EditText replyEdit;
    private TextView responsibleText;
    private TextView dispatchText;

    private RelativeLayout likeRoot;
    private RelativeLayout middleRoot;
    private RelativeLayout dislikeRoot;

    private TextView personLikeText;
    private TextView personDislikeText;

    private TextView voteDislikeCount;
    private TextView voteLikeCount;
    private TextView voteMiddleCount;
    private TextView personMiddleText;

    private Window window = null;

	private String groupId;
	private String sourceType;
    /**
     * Set from the data of the last successful LoadOperateTask.
     */
    private ChatOperateContent.ChatOperateDataWrapper operateData = null;
	private GroupChatContent chatContent;

	public ChatOperateDialog(Activity activity, GroupChatContent chatContent,
			String groupId, String sourceType, ChatOperateListener listener) {

		// The dialog is themed with R.style.dialog.
		super(activity, R.style.dialog);
		this.chatContent = chatContent;
		this.groupId = groupId;
		this.sourceType = sourceType;
		this.listener = listener;
		// setupDialog must run before the load task starts, because onPostExecute writes into the
		// views that bindViews looks up.
		setupDialog(activity);
        // Starts fetching the message's vote and owner state as soon as the dialog is built, in
        // parallel with the user reading the dialog.
        new LoadOperateTask(groupId).executeOnExecutor(BaseRequest.executor);


        // For a message whose msg_type is empty or "voice", the file id on the caller's shared
        // params object is cleared. Every later task and picker call therefore reads an empty file
        // id for these types.
        if (this.chatContent.getParams().getMsg_type().equals("")) {
            this.chatContent.getParams().setFile_id("");

        } else if (this.chatContent.getParams().getMsg_type().equals("voice")) {
            this.chatContent.getParams().setFile_id("");

        }

        // Changes the host activity's window, not the dialog's, so the activity stays resized by
        // the keyboard after this dialog closes.
        setSoftInputMode(activity,WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

    /**
     * Does nothing for a finishing activity and writes the window attributes only when the mode
     * differs, so repeated calls with the same mode cost no layout pass.
     */
    public static void setSoftInputMode(Activity activity, int mode){
        if (activity.isFinishing()) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        if( params.softInputMode != mode){
            params.softInputMode = mode;
            activity.getWindow().setAttributes(params);
        }
    }

    private void setupDialog(Activity activity) {
		this.activity = activity;
		// The layout must be set before getWindow attributes are edited and before bindViews calls
		// findViewById.
		setContentView(R.layout.dialog_chat_operate);
        window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // Width comes from CommonUtils.getScreenWidthMinusDp with 0 as its argument, and the
        // bottom gravity anchors the dialog to the screen's lower edge.
        lp.width = CommonUtils.getScreenWidthMinusDp(this.activity,0);
        window.setAttributes(lp);
		bindViews();
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		// Created once with an empty title and made non-cancelable, so a back press cannot hide it
		// while a request is still running.
		progressDialog = DialogUtils.createTitledDialog(this.activity, "");
		progressDialog.setCancelable(false);
	}

    // Group chats pass no id list.
    private ArrayList<String> wrapIdList(String id) {

        // Returns null when the source is a group. Otherwise it returns a one-element list; for
        // example, id "42" with a non-group source gives ["42"].
        ArrayList<String> list = null;

        if (!isFromGroup()) {
            list = new ArrayList<String>();
            list.add(id);
        }

        return list;
    }

	/**
	 * Looks up every view and wires the vote, reply, responsible and dispatch listeners, using the
	 * group or non-group variant as sourceType decides. It ends by requesting the keyboard for the
	 * reply box.
	 */
	private void bindViews() {

        likeRoot = (RelativeLayout) findViewById(R.id.vote_person_like_root);
        dislikeRoot = (RelativeLayout) findViewById(R.id.vote_person_dislike_root);
        middleRoot = (RelativeLayout) findViewById(R.id.vote_person_middle_root);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        LinearLayout tipRoot = (LinearLayout) findViewById(R.id.tip_root);
        // The no-op listener consumes taps inside the tip area, so they do not fall through to
        // root, whose listener dismisses the dialog.
        tipRoot.setOnClickListener(new CommonUtils.NoOpClickListener());

        // Tapping the background outside the content closes the dialog, matching
        // setCanceledOnTouchOutside.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });

        personLikeText = (TextView) findViewById(R.id.person_like_text);
        personDislikeText = (TextView) findViewById(R.id.person_dislike_text);

        voteLikeCount = (TextView) findViewById(R.id.vote_like_count);
        voteDislikeCount = (TextView) findViewById(R.id.vote_dislike_count);
        voteMiddleCount = (TextView) findViewById(R.id.vote_middle_count);

        likeBtn = (ImageView) findViewById(R.id.chat_like_btn);
        middleBtn = (ImageView) findViewById(R.id.chat_middle_btn);
        dislikeBtn = (ImageView) findViewById(R.id.chat_dislike_btn);

		// Each vote button dismisses first and then posts its AppConstants vote type.
		// showOperateData replaces these listeners once the loaded data shows that a vote was
		// already cast.
		likeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				new VoteTask(AppConstants.VOTE_UP).executeOnExecutor(BaseRequest.executor);
			}
		});

		dislikeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
                new VoteTask(AppConstants.VOTE_DOWN).executeOnExecutor(BaseRequest.executor);
			}
		});

		middleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
                new VoteTask(AppConstants.VOTE_MIDDLE).executeOnExecutor(BaseRequest.executor);
			}
		});

        personMiddleText = (TextView) findViewById(R.id.person_middle_text);

		responsibleText = (TextView) findViewById(R.id.chat_responsible_text);
		dispatchText = (TextView) findViewById(R.id.chat_dispatch_text);

		// Group source: the action texts are cleared, and both actions use groupId as the target
		// rather than a user id.
		if (isFromGroup()) {

			responsibleText.setText("");
			dispatchText.setText("");

			responsibleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

                    // Both actions do nothing unless CommonUtils.checkProfessionalAccess returns
                    // true for the activity.
                    if (CommonUtils.checkProfessionalAccess(activity,null)) {


                            // The task attachment is built from the message's file URL and length;
                            // for text or voice messages the file id was cleared in the
                            // constructor.
                            CreateAndModifyTask.FileContent file = new CreateAndModifyTask.FileContent(chatContent.getParams().getFile_url(), chatContent.getParams().getLength());

                            // The due time is one hour after now, formatted to the minute. For
                            // example, 23:30 rolls into the next day at 00:30, because HOUR_OF_DAY
                            // arithmetic carries over into the date.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            GregorianCalendar g = new GregorianCalendar();
                            g.add(GregorianCalendar.HOUR_OF_DAY, 1);

                            String time = sdf.format(g.getTime());

                            // If the cached group is marked temporary ("1"), the task is created
                            // with an empty source group id. An unknown group (null) keeps
                            // groupId.
                            GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groupId);
                            String sourceGroupId = groupId;

                            // temporary groups pass no group id
                            if (group != null && group.getIs_temp().equals("1")) {
                                sourceGroupId = "";
                            }

                            // The message author is passed as the single sender of the new task.
                            ArrayList<String> sender = new ArrayList<String>();
                            sender.add(chatContent.getFrom());
                            // Because the source is a group, wrapIdList(groupId) yields null here,
                            // so no id list is sent alongside the source group id.
                            CreateAndModifyTask task = new CreateAndModifyTask("", sourceType, sourceGroupId, chatContent.getMid(), chatContent.getContent(), time, file,
                                    chatContent.getParams().getFile_id(), wrapIdList(groupId), sender, null, new CreateAndModifyTask.TaskCallback() {
                                @Override
                                public void onFileUploaded(String fileId, String fileType) {

                                }

                                @Override
                                public void onFileUploadFailed(CreateAndModifyTask.FileContent fileContent) {

                                }

                                // start and onFinish bracket the task with the shared progress
                                // dialog, and each guards against a null dialog.
                                @Override
                                public void start() {

                                    if (progressDialog != null) {
                                        progressDialog.show();
                                    }


                                }

                                @Override
                                public void onFinish() {
                                    if (progressDialog != null) {
                                        progressDialog.cancel();
                                    }
                                }

                                // A created job is announced through an undo toast that carries
                                // its id, so the creation can be reversed from there.
                                @Override
                                public void onJobResult(JobListContent.JobItemContent job) {
                                    CommonUtils.showUndoToast(job.getId());
                                }

                                @Override
                                public void onSubmitFailed(ArrayList<CreateAndModifyTask.FileContent> failedList) {

                                }
                            });
                            // The dialog closes right after the task starts; progress and results
                            // appear through the callbacks, not in this dialog.
                            task.start();
                            dismiss();
                        }
				}
			});

			dispatchText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

                    if (CommonUtils.checkProfessionalAccess(activity,null)) {

                            // The picker title defaults to the message text. When that text is
                            // empty, each msg_type branch below assigns its own replacement, an
                            // empty string as written.
                            String title = chatContent.getContent();

                            if (title.equals("")) {
                                if (chatContent.getParams().getMsg_type().equals(""))
                                {
                                    title = "";
                                }
                                else if (chatContent.getParams().getMsg_type().equals("voice"))
                                {
                                    title = "";
                                }
                                else
                                {
                                    title = "";
                                }
                            }

                            // The picker opens only when the group is found in ChatDataManager.
                            // Temporary groups pass an empty group id and others pass groupId;
                            // mode 5 and the message fields are the same in both calls.
                            GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groupId);

                            if (group != null) {
                                if (group.getIs_temp().equals("1")) {
                                    ActivityNavigator.startSelectGroupUser(activity, 5,
                                            "", "", "", "", chatContent.getMid(), title, chatContent.getParams().getFile_url(), chatContent.getParams().getLength(), chatContent.getParams().getFile_id(), "", "", "", null);
                                } else {
                                    ActivityNavigator.startSelectGroupUser(activity, 5,
                                            groupId, "", "", "", chatContent.getMid(), title, chatContent.getParams().getFile_url(), chatContent.getParams().getLength(), chatContent.getParams().getFile_id(), "", "", "", null);
                                }
                            }

                            // Runs whether or not the picker was opened, so an unknown group just
                            // closes the dialog.
                            dismiss();
                        }
				}
			});

		}
		else {

            // Non-group source: groupId here holds the other party's id, and wrapIdList returns
            // real one-element lists.
            responsibleText.setText("");
            dispatchText.setText("");

            responsibleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    if (CommonUtils.checkProfessionalAccess(activity,null)) {

                        CreateAndModifyTask.FileContent file = new CreateAndModifyTask.FileContent(chatContent.getParams().getFile_url(), chatContent.getParams().getLength());

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        ArrayList<String> sender = new ArrayList<String>();
                        sender.add(chatContent.getFrom());

                        // The current user's id becomes the target list, so the task is assigned
                        // to the viewer, while the message author stays as sender.
                        UserProfile me = UserSession.getCurrentUser();
                        GregorianCalendar g = new GregorianCalendar();
                        g.add(GregorianCalendar.HOUR_OF_DAY, 1);

                        String time = sdf.format(g.getTime());
                        CreateAndModifyTask task = new CreateAndModifyTask("", sourceType, groupId, chatContent.getMid(), chatContent.getContent(), time, file, chatContent.getParams().getFile_id(), wrapIdList(me.getId()), sender, null, new CreateAndModifyTask.TaskCallback() {
                            @Override
                            public void onFileUploaded(String fileId, String fileType) {

                            }

                            @Override
                            public void onFileUploadFailed(CreateAndModifyTask.FileContent fileContent) {

                            }

                            @Override
                            public void start() {

                                if (progressDialog != null) {
                                    progressDialog.show();
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                            }

                            @Override
                            public void onJobResult(JobListContent.JobItemContent job) {
                                CommonUtils.showUndoToast(job.getId());
                            }

                            @Override
                            public void onSubmitFailed(ArrayList<CreateAndModifyTask.FileContent> failedList) {

                            }

                        });
                        task.start();
                        dismiss();
                    }
                }
            });

            // With no counterpart id, dispatch is disabled, and a disabled view does not deliver
            // clicks to the listener set below.
            if (groupId.equals("")) {
                dispatchText.setEnabled(false);
            } else {
                dispatchText.setEnabled(true);
            }

            dispatchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    if (CommonUtils.checkProfessionalAccess(activity,null)) {

                        CreateAndModifyTask.FileContent file = new CreateAndModifyTask.FileContent(chatContent.getParams().getFile_url(), chatContent.getParams().getLength());

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        GregorianCalendar g = new GregorianCalendar();
                        g.add(GregorianCalendar.HOUR_OF_DAY, 1);

                        String time = sdf.format(g.getTime());
                        UserProfile me = UserSession.getCurrentUser();
                        // Unlike the responsible action, dispatch targets [groupId] and lists the
                        // current user as sender instead of the message author.
                        CreateAndModifyTask task = new CreateAndModifyTask("", sourceType, groupId, chatContent.getMid(), chatContent.getContent(), time, file,
                                chatContent.getParams().getFile_id(), wrapIdList(groupId), wrapIdList(me.getId()), null, new CreateAndModifyTask.TaskCallback() {
                            @Override
                            public void onFileUploaded(String fileId, String fileType) {

                            }

                            @Override
                            public void onFileUploadFailed(CreateAndModifyTask.FileContent fileContent) {

                            }

                            @Override
                            public void start() {

                                if (progressDialog != null) {
                                    progressDialog.show();
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                            }

                            @Override
                            public void onJobResult(JobListContent.JobItemContent job) {
                                CommonUtils.showUndoToast(job.getId());
                            }

                            @Override
                            public void onSubmitFailed(ArrayList<CreateAndModifyTask.FileContent> failedList) {

                            }
                        });
                        task.start();
                        dismiss();
                    }
                }
            });

		}
		
		replyBtn = (RelativeLayout) findViewById(R.id.chat_reply_btn);
		replyEdit = (EditText) findViewById(R.id.chat_reply_edit);

        // Makes the keyboard show a send key, which the editor listener below treats the same as
        // the reply button.
        replyEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);

        replyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the send action is handled, but true is returned for every action id, so
                // the editor consumes all of them.
                if(actionId == EditorInfo.IME_ACTION_SEND) {

                    // Trimming rejects whitespace-only replies; for example, "  " becomes empty
                    // and shows the toast instead of sending.
                    String content = replyEdit.getText().toString().trim();
                    if (!content.equals("")) {

                        // The keyboard is hidden while the EditText is still attached, before
                        // dismiss removes the dialog's views.
                        CommonUtils.hideKeyboard(activity, replyEdit);
                        dismiss();
                        new ReplyTask(content).executeOnExecutor(BaseRequest.executor);

                    } else {
                        CommonUtils.showToast("回复不能为空", 10);
                    }
                }

                return true;

            }

        });

		// Same path as the send key: trim, reject empty input, hide the keyboard, dismiss, then
		// post the reply.
		replyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String content = replyEdit.getText().toString().trim();

				if (!content.equals("")) {

					CommonUtils.hideKeyboard(activity, replyEdit);
                    dismiss();
					new ReplyTask(content).executeOnExecutor(BaseRequest.executor);

				} else {
					CommonUtils.showToast("回复不能为空", 10);
				}

			}
		});

        // The delayed call runs at the end of binding, after the reply EditText has been found and
        // configured.
        CommonUtils.showKeyboardDelayed(activity, replyEdit);

	}

    /**
     * Installed on all three vote buttons once a vote is known, so a later tap shows a toast
     * instead of sending another vote.
     */
    private class VoteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CommonUtils.showToast("", 10);
        }
    }

	/**
	 * The only test of source type in this class; ReplyTask repeats the same string comparison
	 * inline.
	 */
	private boolean isFromGroup() {
		return sourceType.equals("from_group_id");
	}


    /**
     * Applies the loaded vote data to the views. It is called from LoadOperateTask.onPostExecute
     * on the UI thread after a successful response.
     */
    public void showOperateData(final ChatOperateContent.ChatOperateDataWrapper data) {

        // The count rows open the vote detail screen only when some count differs from "0". Counts
        // are compared as strings, so "00" counts as nonzero.
        if (data != null && (!data.getVoters_cnt().equals("0") || !data.getMiddlers_cnt().equals("0") || !data.getDowners_cnt().equals("0") )) {

            likeRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startVote(activity,data);
                }
            });
            dislikeRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startVote(activity,data);
                }
            });
            middleRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.startVote(activity,data);
                }
            });

        }

        // A zero count hides its number view and leaves the person text unchanged. Both arms of
        // the ternary below yield the bare count, for example "3" gives "3".
        if (data.getVoters_cnt().equals("0")) {
            voteLikeCount.setVisibility(View.GONE);
        } else {

            voteLikeCount.setText( (data.getVoters_cnt().equals("1"))? ""+data.getVoters_cnt() +"": ""+data.getVoters_cnt() +"");
            personLikeText.setText(data.getVoters_up_msg());
        }

        if (data.getDowners_cnt().equals("0")) {
            voteDislikeCount.setVisibility(View.GONE);
        } else {

            voteDislikeCount.setText( (data.getDowners_cnt().equals("1"))? ""+data.getDowners_cnt() +"": ""+data.getDowners_cnt() +"");
            personDislikeText.setText(data.getDowners_msg());
        }

        if (data.getMiddlers_cnt().equals("0")) {
            voteMiddleCount.setVisibility(View.GONE);
        } else {

            voteMiddleCount.setText( (data.getMiddlers_cnt().equals("1"))? ""+data.getMiddlers_cnt() +"": ""+data.getMiddlers_cnt() +"");
            personMiddleText.setText(data.getMiddlers_msg());
        }


        // Only the first true flag is highlighted, in the order up, down, middle, and any of them
        // disables further voting on all three buttons.
        if (data.isVoter()) {

            likeBtn.setImageResource(R.drawable.chat_like_btn_p);

            likeBtn.setOnClickListener(new VoteClickListener());
            dislikeBtn.setOnClickListener(new VoteClickListener());
            middleBtn.setOnClickListener(new VoteClickListener());

        } else if (data.isVoter_down()) {

            dislikeBtn.setImageResource(R.drawable.chat_dislike_btn_p);
            likeBtn.setOnClickListener(new VoteClickListener());
            dislikeBtn.setOnClickListener(new VoteClickListener());
            middleBtn.setOnClickListener(new VoteClickListener());

        } else if (data.isVoter_middle()) {

            middleBtn.setImageResource(R.drawable.chat_question_btn_p);

            likeBtn.setOnClickListener(new VoteClickListener());
            dislikeBtn.setOnClickListener(new VoteClickListener());
            middleBtn.setOnClickListener(new VoteClickListener());

        }

        // For the message owner, the responsible action is shown as selected with white text, and
        // its click listener is replaced by a no-op.
        if (data.isOwner()) {

            responsibleText.setBackgroundResource(R.drawable.chat_button_select_bg);
            responsibleText.setTextColor(0xffffffff);

            responsibleText.setText("");
            responsibleText.setOnClickListener(new CommonUtils.NoOpClickListener());
        }

    }

    /**
     * Fetches vote and owner data for chatContent's message. doInBackground only stores the
     * response; all view work happens in onPostExecute.
     */
    public class LoadOperateTask extends AsyncTask<Void, Void, Void> {

        ChatOperateContent result;
        String groupId;

        LoadOperateTask(String groupId) {
            this.groupId = groupId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            UserProfile me = UserSession.getCurrentUser();

            // The group flag tells the server whether groupId names a group or a single chat.
            result = ServerApi.getChatOperate(me.getId(),
                    me.getToken(), groupId, chatContent.getMid(), isFromGroup());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // A failed or rejected load closes the dialog rather than leaving it without vote
            // data.
            if (CommonUtils.checkResponseSuccess(this.result, null, false)) {

                operateData = this.result.getData();
                showOperateData(this.result.getData());

            } else {

                dismiss();
            }
        }

    }


	/**
	 * Sends one vote of the given type and notifies the listener on success. It runs after the
	 * dialog has already been dismissed.
	 */
	public class VoteTask extends AsyncTask<Void, Void, Void> {

        String voteType;
		BaseContent result;

        public VoteTask(String voteType) {
            this.voteType = voteType;
        }

		@Override
		protected void onPreExecute() {

            // Runs on the UI thread before the request, so the progress dialog is visible during
            // the network call.
            if (progressDialog != null) {
                progressDialog.show();
            }

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			UserProfile me = UserSession.getCurrentUser();

			result = ServerApi.vote(me.getId(),
					me.getToken(), groupId, chatContent.getMid(), isFromGroup(), voteType);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

            // The progress dialog is closed first, on both success and failure, before either
            // toast appears.
            if (progressDialog != null) {
                progressDialog.cancel();
            }


			if (CommonUtils.checkResponseSuccess(this.result, null, false)) {

                CommonUtils.showToast("", 10);

                // onVoted receives the same vote type constant that was sent to the server.
                if (listener != null) {
                    listener.onVoted(chatContent, voteType);
                }

			} else {
				CommonUtils.showToast("", 10);
			}
		}

	}

	/**
	 * Posts replyText as a comment on chatContent's message and reports the new message id to the
	 * listener.
	 */
	public class ReplyTask extends AsyncTask<Void, Void, Void> {

		ChatCommentResult result;
		String replyText;

		ReplyTask(String text) {
			super();
			replyText = text;
		}

		@Override
		protected void onPreExecute() {

            if (progressDialog != null) {
                progressDialog.show();
            }

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			UserProfile me = UserSession.getCurrentUser();

			// groupId goes in the sixth argument for group sources and in the seventh for others;
			// the unused slot is left empty.
			if (sourceType.equals("from_group_id")) {
				result = ServerApi.sendChatComment(me.getId(),
						me.getToken(), replyText, "", chatContent.getMid(),
                        groupId, "");
			} else {
				result = ServerApi.sendChatComment(me.getId(),
						me.getToken(), replyText, "", chatContent.getMid(),
						"", groupId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

            if (progressDialog != null) {
                // This task dismisses the progress dialog, where VoteTask and the task callbacks
                // cancel it.
                progressDialog.dismiss();
            }

			if (CommonUtils.checkResponseSuccess(this.result, null, false)) {
                if (listener != null) {
                    // The mid passed on comes from the server response, so it is the id of the new
                    // reply, not of the original message.
                    listener.onReplySent(replyText, this.result.getData().getMid(), chatContent);
                }
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Callbacks invoked on the UI thread from onPostExecute, only after a response that
	 * CommonUtils.checkResponseSuccess accepts.
	 */
	public interface ChatOperateListener {

        void onVoted(GroupChatContent chatContent, String voteType);

        void onReplySent(String text, String mid, GroupChatContent chatContent);

	}

}
