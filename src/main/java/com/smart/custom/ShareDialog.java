/*
 * Shows a share sheet that sends one text, title and link through several channels: a notebook
 * button that opens an organization chooser with the text, WeChat, QQ, email and SMS. The
 * constructor stores the content and builds the views, and each button calls its own share method.
 * Cancel is the only button that dismisses the dialog, so it otherwise stays open until back or an
 * outside tap. WeChat and QQ attach the same bundled icon as a bitmap.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.EmailSender;
import com.smart.base.QQShareHelper;
import com.smart.base.WeChatShare;
import com.smart.base.UserSession;
import com.smart.content.UserProfile;

public class ShareDialog extends Dialog {

	private RelativeLayout notebookButton;
	private RelativeLayout wechatButton;
	private RelativeLayout qqButton;
	private RelativeLayout mailButton;
	private RelativeLayout smsButton;
	Window window = null;
	private Activity activity;
	private RelativeLayout cancelButton;
	private String shareText;
	private UserProfile userProfile;
	private String shareTitle;
	private String shareUrl;

	public ShareDialog(Activity activity, String shareText, String shareTitle,
			String shareUrl) {
		super(activity, R.style.dialog);

		this.activity = activity;
		this.shareText = shareText;
		this.shareTitle = shareTitle;
		this.shareUrl = shareUrl;

		this.userProfile = UserSession.getCurrentUser();

		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.dialog_share_to_friends);
		notebookButton = (RelativeLayout) findViewById(R.id.share_tuishiben_btn);
		wechatButton = (RelativeLayout) findViewById(R.id.share_wechat_btn);
		qqButton = (RelativeLayout) findViewById(R.id.share_qq_btn);
		mailButton = (RelativeLayout) findViewById(R.id.share_mail_btn);
		smsButton = (RelativeLayout) findViewById(R.id.share_sms_btn);

		cancelButton = (RelativeLayout) findViewById(R.id.cancel_btn);
		// Cancel only dismisses the dialog. The share buttons leave it open after sharing.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		notebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the notebook share only when checkProfessionalAccess passes.
				if (CommonUtils.checkProfessionalAccess(activity, null))
					ActivityNavigator.startChooseOrganization(activity, shareText);
			}
		});

		wechatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToWechat();
			}
		});

		qqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToQq();
			}
		});

		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareToMail();
			}
		});

		smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBySms();
			}
		});

		// Window setup runs after setContentView. The width is 90% of the screen, and the height
		// is a fixed 300dp converted to pixels.
		window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		window.setGravity(Gravity.CENTER);
		int width = CommonUtils.getScreenWidthMinusDp(activity, 0); // 获取屏幕宽度
		params.width = (int) (width * 0.9f);
		params.height = CommonUtils.dpToPx(300f);
		window.setAttributes(params);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	public void shareBySms() {
		// Opens a messaging app with the text prefilled through the "sms_body" extra.
		// Nothing is opened if no app handles this intent.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", shareText);
		sendIntent.setType("vnd.android-dir/mms-sms");
		try {
			activity.startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			// No messaging app is installed.
		}
	}

	public void shareToMail() {
		// No recipient: the title is the subject, and the text and link are the body.
		new EmailSender(activity, "", shareTitle, shareText + "\n" + shareUrl).send();
	}

	public void shareToQq() {
		// Each call creates a new helper bound to the activity.
		QQShareHelper helper = new QQShareHelper(activity);
		// Decodes the bundled icon anew on every share, as both WeChat methods also do.
		Bitmap bitmapImage = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.company_default_icon);

		// The helper takes the bitmap, then the text, then the title, then the link.
		helper.shareWebLinkWithBitmap(bitmapImage, shareText, shareTitle,
				shareUrl);
	}

	public void shareToWechat() {
		WeChatShare weChatShare = new WeChatShare(activity);

		Bitmap bitmapImage = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.company_default_icon);

		weChatShare.shareWebpageWithBitmap(bitmapImage, shareText, shareTitle,
				shareUrl, false);

	}

	/**
	 * Same as shareToWechat except that it passes true as the last argument where shareToWechat
	 * passes false.
	 */
	public void shareToWechatMoments() {
		WeChatShare helper = new WeChatShare(activity);

		Bitmap bitmapImage = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.company_default_icon);
		helper.shareWebpageWithBitmap(bitmapImage, shareText, shareTitle,
				shareUrl, true);
	}

}
