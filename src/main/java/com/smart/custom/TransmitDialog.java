/*
 * Shows a centered share sheet for one file or picture and runs the chosen share. The constructor
 * replaces an empty title with the file name, takes the current user from the session and calls
 * setupViews. setupViews inflates one layout and hides the link and mail rows for pictures. It
 * binds type-specific handlers for the two messaging-app rows, and common handlers for the
 * organization-forward, mail and cancel rows. It then sizes the window from the number of visible
 * rows.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.EmailSender;
import com.smart.base.FileLinkRefresher;
import com.smart.base.QQShareHelper;
import com.smart.base.UserSession;
import com.smart.base.WeChatShare;
import com.smart.content.GroupFileListContent;
import com.smart.content.UserProfile;

public class TransmitDialog extends Dialog {

	private Activity activity;
	private GroupFileListContent.GroupFileContent file;
	private UserProfile user;
	
	private RelativeLayout transmitTuishibenButton;
	private RelativeLayout transmitWeixinButton;
	private RelativeLayout transmitQqButton;
	private RelativeLayout transmitMailButton;
	private RelativeLayout copyLinkButton;
	private RelativeLayout resetLinkButton;
	private RelativeLayout cancelButton;
	
	Window window = null;
	
	public TransmitDialog(Activity activity, GroupFileListContent.GroupFileContent file) {
		super(activity, R.style.dialog);
		
		this.activity = activity;
		this.file = file;
		// The title becomes the share heading and the mail subject, so an empty one is replaced by
		// the file name. This changes the passed file object itself.
		if (this.file.getTitle().equals("")) {
			this.file.setTitle(this.file.getFile_name());
		}
		this.user = UserSession.getCurrentUser();
		setupViews();
	}

	private void setupViews() {
		// Count of visible rows, used below to size the window at 50 dp per row.
		int height = 0;
		
		setContentView(R.layout.dialog_transmit_file_and_pic);
		
		transmitTuishibenButton = (RelativeLayout) this.findViewById(R.id.file_transmit_tuishiben_btn);
		transmitWeixinButton = (RelativeLayout) this.findViewById(R.id.file_transmit_weixin_btn);
		transmitQqButton = (RelativeLayout) this.findViewById(R.id.file_transmit_qq_btn);
		transmitMailButton = (RelativeLayout) this.findViewById(R.id.file_transmit_mail_btn);
		copyLinkButton = (RelativeLayout) this.findViewById(R.id.file_transmit_copy_link_btn);
		resetLinkButton = (RelativeLayout) this.findViewById(R.id.file_transmit_reset_link_btn);
		cancelButton = (RelativeLayout) this.findViewById(R.id.cancel_btn);
		
		if (file.getType().equals("pic")) {
			// Four rows stay visible for pictures: organization forward, the two messaging apps
			// and cancel.
			height = 4;
			copyLinkButton.setVisibility(View.GONE);
			resetLinkButton.setVisibility(View.GONE);
			transmitMailButton.setVisibility(View.GONE);
			
			transmitWeixinButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					WeChatShare wechatShare = new WeChatShare(activity);
					wechatShare.shareImageByUrl(file.getFile_url(), false);
				}
			});
			
			transmitQqButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					QQShareHelper shareHelper = new QQShareHelper(activity);
					shareHelper.shareImageUrl(file.getFile_url());
				}
			});
		} else {
			// All seven rows stay visible for other files.
			height = 7;
			transmitWeixinButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					WeChatShare wechatShare = new WeChatShare(activity);
					// The thumbnail is the type icon picked from the file URL and decoded from app
					// resources. The link is built from the file and the sender's nickname.
					int id = AppConstants.getFileIconRes(file.getFile_url());
					Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), id);
					wechatShare.shareWebpageWithBitmap(thumb, file.getTitle(), 
							"Hi," + user.getNickname() + "\u5171\u4eab\u7ed9\u4f60\u4e00\u4efd\u6587\u4ef6", 
							file.getFileWebAddress(user.getNickname()), false);
				}
			});
			
			transmitQqButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					QQShareHelper shareHelper = new QQShareHelper(activity);
					int id = AppConstants.getFileIconRes(file.getFile_url());
					Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), id);
					shareHelper.shareWebLinkWithBitmap(thumb, file.getTitle(), "Hi," + user.getNickname() 
							+ "\u5171\u4eab\u7ed9\u4f60\u4e00\u4efd\u6587\u4ef6", file.getFileWebAddress(user.getNickname()));
				}
			});
			
			copyLinkButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					CommonUtils.copyToClipboard(activity, file.getFileWebAddress(user.getNickname()), null);
				}
			});
			
			resetLinkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// Resetting the link is handed to FileLinkRefresher with the same file object.
					FileLinkRefresher refresher = new FileLinkRefresher(activity, file);
					refresher.refresh();
				}
			});
		}
		
		// Bound for both types; the organization chooser opens only if checkProfessionalAccess
		// passes.
		transmitTuishibenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (CommonUtils.checkProfessionalAccess(activity, null)) {
					ActivityNavigator.startChooseOrganization(activity, file);
				}
			}
		});
		
		// Bound for both types, though pictures hide this row. The mail has an empty recipient,
		// the title as subject, and a body with the title and the web address.
		transmitMailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				String subject = file.getTitle();
				String text = "\u5206\u4eab\u6587\u4ef6: \"" + file.getTitle() +
						"\"\r\n\u4e0b\u8f7d\u5730\u5740: " + 
						file.getFileWebAddress(user.getNickname());
				EmailSender send = new EmailSender(activity, "", subject, text);
				send.send();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		window = this.getWindow();   
		// 获得窗口属性   
		WindowManager.LayoutParams lp = window.getAttributes();    
		// 设置窗口的对齐属性   
		window.setGravity(Gravity.CENTER);
		// 获得屏幕分辨率宽度   
		int screenWidth = CommonUtils.getScreenWidthMinusDp(activity, 0);    
		// 设置窗口宽度为屏幕分辨率的90%   
		lp.width = (int)(screenWidth * 0.9F);
		// Height comes from the row count, not from measuring: 4 rows give 200 dp and 7 rows give
		// 350 dp, converted to pixels.
		lp.height = CommonUtils.dpToPx((float) (height * 50));
		// 重新设置窗口属性   
		window.setAttributes(lp);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
}
