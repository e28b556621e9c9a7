/*
 * Shows the user's referral link and lets it be shared through SMS, email, QQ, two WeChat share
 * modes or the clipboard, with buttons leading to the promotion query and protocol screens. The
 * link first comes from the cached current user so the screen can show it at once. LoadLinkTask
 * then fetches it from the server and replaces the displayed text, the link field and the session
 * copy. Every share action reads the link field when clicked, so shares made before the load
 * finishes use the cached value.
 */
package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.EmailSender;
import com.smart.base.QQShareHelper;
import com.smart.base.UserSession;
import com.smart.base.WeChatShare;
import com.smart.content.TuiGuangContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

public class TuiGuangShareActivity extends GroupsBaseActivity {

	private LinearLayout backBtn;
	private TextView titleText;
	private RelativeLayout queryBtn, protocolBtn;
	private LinearLayout emsBtn, emailBtn, quanBtn, qqBtn, weixinBtn, linkBtn;
	private TextView linkText, hintText;
	private String link = "";

	@Override
	public void onUserChanged(boolean trialExpired) {
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuiguang_share);
		// Read before restoreConnection, which puts this value into linkText.
		link = currentUser.getTuiguang_link();
		restoreConnection();

		LoadLinkTask l = new LoadLinkTask();
		l.executeOnExecutor(BaseRequest.executor);
	}	


	public void restoreConnection() {
		backBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("推荐给朋友");

		queryBtn = (RelativeLayout) findViewById(R.id.tuiguang_share_query_btn);
		queryBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ActivityNavigator.startTuiGuangQuery(TuiGuangShareActivity.this);
			}
		});
		
		protocolBtn = (RelativeLayout) findViewById(R.id.tuiguang_share_protocol_btn);
		protocolBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ActivityNavigator.startTuiGuangProtocol(TuiGuangShareActivity.this, "", false);
			}
		});

		emsBtn = (LinearLayout) findViewById(R.id.tuiguang_ems_btn);
		emsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendSms();
			}
		});

		emailBtn = (LinearLayout) findViewById(R.id.tuiguang_email_btn);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareEmail();
			}
		});

		quanBtn = (LinearLayout) findViewById(R.id.tuiguang_quan_btn);
		quanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareWeixinQuan();
			}
		});

		qqBtn = (LinearLayout) findViewById(R.id.tuiguang_qq_btn);
		qqBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareQq();
			}
		});

		weixinBtn = (LinearLayout) findViewById(R.id.tuiguang_weixin_btn);
		weixinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareWeixin();
			}
		});

		linkBtn = (LinearLayout) findViewById(R.id.tuiguang_link_btn);
		linkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Copies the current value of the link field, so after the load it copies the
				// fetched link.
				CommonUtils.copyToClipboard(TuiGuangShareActivity.this, link, "已复制到粘贴板");		
			}
		});
		
		linkText = (TextView) findViewById(R.id.tuiguang_link);
		linkText.setText(link);
	
		hintText = (TextView) findViewById(R.id.tuiguang_share_hint);
		String hint1 = "将此链接分享给您有需要的朋友。或者放在你的网站上。";
		String hint2 = "获得更多收益的窍门";
		// The hint is one string; its tail after hint1 becomes the clickable tip.
		SpannableString ss = new SpannableString(hint1 + hint2);
		// only the trailing tip text is clickable
		ClickableSpan clickableSpan = new ClickableSpan() {
			
			@Override
			public void onClick(View arg0) {
				DialogUtils2.createTitledDialog(TuiGuangShareActivity.this, "Teamwise提示")
				.setMessage("把链接分享给更多的人！如果能够同时配上你个人真实的推荐评价和一些图片，相信效果会更好。")
				.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				})
				.create()
				.show();
			}
		};
		// The span runs from the end of hint1 to the end of the text, covering exactly hint2.
		ss.setSpan(clickableSpan, hint1.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		hintText.setText(ss);		
		// Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
		hintText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Long text for SMS and email, with the link appended at call time; the QQ and WeChat shares
	 * use the short text and pass the link separately.
	 */
	public String getInviteText() {
		String inviteText = "Teamwise可以用来管理团队的任务，还能像微信一样聊天，简单又方便，电脑手机都能用。我觉得你和你的团队可能会喜欢它。它对6人以下的团队是免费的，试试看。通过此链接注册，如果团队规模较大，需要付费，会额外有10%的优惠。" + link;
		
		return inviteText;
	}
	
	public String getShortText() {
		String ret = "Teamwise可以用来管理团队的任务，还能像微信一样聊天，简单又方便。";
		return ret;
	}

	/**
	 * Opens a messaging app through ACTION_VIEW with the SMS MIME type and the invite text
	 * prefilled as the body, with no recipient set.
	 */
	public void sendSms() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.putExtra("sms_body", getInviteText());
		i.setType("vnd.android-dir/mms-sms");
		startActivity(i);
	}

	public void shareEmail() {
		// The recipient is passed empty, leaving it to the user in the mail app.
		EmailSender sender = new EmailSender(this, "", "Teamwise邀请", getInviteText());
		sender.send();
	}

	public void shareQq() {
		QQShareHelper h = new QQShareHelper(this);
		h.shareWebLinkWithBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big),
				getShortText(), "Teamwise邀请", this.link);
	}

	public void shareWeixin() {
		WeChatShare s = new WeChatShare(this);
		// Same call as shareWeixinQuan apart from the final flag, which is false here and true
		// there.
		s.shareWebpageWithBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big), getShortText(), "Teamwise邀请", link, false);
	}

	public void shareWeixinQuan() {
		WeChatShare s = new WeChatShare(this);
		s.shareWebpageWithBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big), getShortText(), "Teamwise邀请", link, true);
	}

	/**
	 * Fetches the referral link in the background; on failure the cached link stays on screen and
	 * in the field.
	 */
	public class LoadLinkTask extends AsyncTask<Void, Void, Void> {
		TuiGuangContent content;
		@Override
		protected Void doInBackground(Void... arg0) {
			content = ServerApi.getPromoUrl(GroupsBaseActivity.currentUser.getId(), 
											GroupsBaseActivity.currentUser.getToken());
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override @SuppressWarnings("deprecation") 
		protected void onPostExecute(Void arg0) {
			if (CommonUtils.checkResponseSuccess(content, TuiGuangShareActivity.this, false)) {
				linkText.setText(content.getData());
				link = content.getData();
				// Stored in the session so the next opening of this screen starts from the fetched
				// link.
				UserSession.setTuiguangLink(link);
			}
			super.onPostExecute(arg0);
		}
	}


}
