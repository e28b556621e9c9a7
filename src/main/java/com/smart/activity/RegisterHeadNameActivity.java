/*
 * Runs the last registration step: the user enters a name and picks an avatar, either one of seven
 * preset images or a custom photo taken with the camera or picked from the gallery and then
 * cropped. The avatar selection is kept in selectedIndex, avatarUrl and photoPath. These are
 * written by the click handlers, onActivityResult and the profile prefill, and read by
 * RegisterSubmitTask. An empty avatarUrl means the local file at photoPath is uploaded instead of
 * a URL. The task registers through regByTuishibenId when the starting intent carried tuishiben
 * data and through register otherwise. On success it opens either the email-unverified screen or,
 * after saving the session user, the organization switch screen.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.base.UserSession;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.RegisterUserInfo;
import com.smart.content.TuishibenIDContent;
import com.smart.content.UserProfile;
import com.smart.custom.CircleAvatar;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RegisterHeadNameActivity extends GroupsBaseActivity implements
		View.OnClickListener {

	private Button nextButton;
	// 顶部左侧的按钮
	private LinearLayout titleLeftButton;

	// 头部显示文本
	private TextView titleText;

	/**
	 * Filled with the custom cover first and then covers 1 to 7, so a list index equals the
	 * selectedIndex value of its tile.
	 */
	private ArrayList<View> coverList = new ArrayList<View>();
	/**
	 * Side length in pixels of each square tile, set once in initViews.
	 */
	private int itemSize;

	private EditText nameEdit;

	private String loginName;
	private String password;
	private String avatarUrl = "";
	private String defaultNickname;
	private String photoPath;
	/**
	 * -1 means nothing is selected, 0 means the custom tile, and 1 to 7 mean the preset tiles.
	 */
	private int selectedIndex = -1;
	/**
	 * Set to true once the custom tile holds a photo, either cropped locally or prefilled from the
	 * saved profile. While it is true, clicking the custom tile reselects it instead of opening
	 * the source chooser.
	 */
	private boolean customPhotoChosen = false;
	/**
	 * URL of the avatar in the custom tile; empty when the tile holds a local cropped photo.
	 */
	private String customAvatarUrl = "";
	
	/**
	 * Non-null only when the intent carried it; it makes the default nickname and the registration
	 * call use the tuishiben id.
	 */
	private TuishibenIDContent.DataWrapper tuishibenData;

	private RelativeLayout customLayer;

	private RelativeLayout layerPic1;

	private RelativeLayout layerPic2;

	private RelativeLayout layerPic3;

	private RelativeLayout layerPic4;

	private RelativeLayout layerPic5;

	private RelativeLayout layerPic6;

	private RelativeLayout layerPic7;

	/**
	 * Non-null while a submission is running, so setLabel does not start a second one.
	 */
	private RegisterSubmitTask submitTask = null;

	private ImageView customCover, cover1, cover2, cover3, cover4, cover5,
			cover6, cover7;

	private CircleAvatar customAvatar, avatarPic1, avatarPic2, avatarPic3,
			avatarPic4, avatarPic5, avatarPic6, avatarPic7;

	/**
	 * 设定view为正方形，size=高=宽。
	 */
	private void setSquareSize(View v, int size) {
		// The cast requires each tile's parent to be a LinearLayout; any other parent's layout
		// params would throw ClassCastException here.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		layoutParams.height = size;
		layoutParams.width = size;
		v.setLayoutParams(layoutParams);
	}

	private void initViews() {
		// Integer division: if dpToPx(70) returns 280, each tile is 70 px square, and any
		// remainder is dropped.
		itemSize = CommonUtils.dpToPx(70) / 4;
		nameEdit = (EditText) findViewById(R.id.groups_register_name_edt);
		nextButton = (Button) findViewById(R.id.groups_register_head_name_next);
		nextButton.setOnClickListener(this);

		customLayer = (RelativeLayout) findViewById(R.id.groups_user_head_custom_layer);
		setSquareSize(customLayer, itemSize);
		customLayer.setOnClickListener(this);

		layerPic1 = (RelativeLayout) findViewById(R.id.groups_user_head_pic1_layer);
		setSquareSize(layerPic1, itemSize);
		layerPic1.setOnClickListener(this);

		layerPic2 = (RelativeLayout) findViewById(R.id.groups_user_head_pic2_layer);
		setSquareSize(layerPic2, itemSize);
		layerPic2.setOnClickListener(this);

		layerPic3 = (RelativeLayout) findViewById(R.id.groups_user_head_pic3_layer);
		setSquareSize(layerPic3, itemSize);
		layerPic3.setOnClickListener(this);

		layerPic4 = (RelativeLayout) findViewById(R.id.groups_user_head_pic4_layer);
		setSquareSize(layerPic4, itemSize);
		layerPic4.setOnClickListener(this);

		layerPic5 = (RelativeLayout) findViewById(R.id.groups_user_head_pic5_layer);
		setSquareSize(layerPic5, itemSize);
		layerPic5.setOnClickListener(this);

		layerPic6 = (RelativeLayout) findViewById(R.id.groups_user_head_pic6_layer);
		setSquareSize(layerPic6, itemSize);
		layerPic6.setOnClickListener(this);

		layerPic7 = (RelativeLayout) findViewById(R.id.groups_user_head_pic7_layer);
		setSquareSize(layerPic7, itemSize);
		layerPic7.setOnClickListener(this);

		customCover = (ImageView) findViewById(R.id.groups_user_head_custom_cover);
		cover1 = (ImageView) findViewById(R.id.groups_user_head_cover1);
		cover2 = (ImageView) findViewById(R.id.groups_user_head_cover2);
		cover3 = (ImageView) findViewById(R.id.groups_user_head_cover3);
		cover4 = (ImageView) findViewById(R.id.groups_user_head_cover4);
		cover5 = (ImageView) findViewById(R.id.groups_user_head_cover5);
		cover6 = (ImageView) findViewById(R.id.groups_user_head_cover6);
		cover7 = (ImageView) findViewById(R.id.groups_user_head_cover7);
		// This order is what lets selectAvatar treat the list index as the tile number.
		coverList.add(customCover);
		coverList.add(cover1);
		coverList.add(cover2);
		coverList.add(cover3);
		coverList.add(cover4);
		coverList.add(cover5);
		coverList.add(cover6);
		coverList.add(cover7);

		customAvatar = (CircleAvatar) findViewById(R.id.groups_user_head_custom);
		// The custom tile starts with a placeholder image until a photo or a saved avatar replaces
		// it.
		customAvatar.setImageResource(R.drawable.btn_headpic);
		avatarPic1 = (CircleAvatar) findViewById(R.id.groups_user_head_pic1);
		avatarPic1.setImageResource(R.drawable.groups_user_head_pic1);
		avatarPic2 = (CircleAvatar) findViewById(R.id.groups_user_head_pic2);
		avatarPic2.setImageResource(R.drawable.groups_user_head_pic2);
		avatarPic3 = (CircleAvatar) findViewById(R.id.groups_user_head_pic3);
		avatarPic3.setImageResource(R.drawable.groups_user_head_pic3);
		avatarPic4 = (CircleAvatar) findViewById(R.id.groups_user_head_pic4);
		avatarPic4.setImageResource(R.drawable.groups_user_head_pic4);
		avatarPic5 = (CircleAvatar) findViewById(R.id.groups_user_head_pic5);
		avatarPic5.setImageResource(R.drawable.groups_user_head_pic5);
		avatarPic6 = (CircleAvatar) findViewById(R.id.groups_user_head_pic6);
		avatarPic6.setImageResource(R.drawable.groups_user_head_pic6);
		avatarPic7 = (CircleAvatar) findViewById(R.id.groups_user_head_pic7);
		avatarPic7.setImageResource(R.drawable.groups_user_head_pic7);

		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RegisterHeadNameActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("最后一步");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups_register_head_name);
		initViews();

		Intent data = getIntent();;
		loginName = data.getStringExtra("REGISTER_LOGINNAME_NAME");
		password = data.getStringExtra("REGISTER_PERSON_PASSWORD");
		tuishibenData = data.getParcelableExtra("REGISTER_TUISHIBEN_ID_KEY");

		// The default nickname is the text before the first '@', so "amy@host" becomes "amy". An
		// empty login name falls back to the tuishiben id. If neither exists, defaultNickname
		// stays null.
		if (!"".equals(loginName)) {
			if (loginName.contains("@")) {
				defaultNickname = loginName.split("@")[0];
			} else {
				defaultNickname = loginName;
			}
		} else {
			if (tuishibenData != null) {
				defaultNickname = tuishibenData.getTuishiben_id();
			}
		}
		
		// 如果存在用户信息，直接进行显示
		if (AppSettings.getSavedUserProfile() != null) {
			// Runs after initViews, because it writes into nameEdit and customAvatar and selects
			// tile 0.
			fillFromProfile();
		}
		
	}

	@Override
	public void onUserChanged(boolean kickedOff) {
		
	}
	
	private void pickFromGallery() {
		ActivityNavigator.startPhotoSelector(this, true);
	}

	/**
	 * 点击之后修改陪衬显示状态
	 */
	private void selectAvatar(int index) {
		selectedIndex = index;// 这个index已经将custom按钮考虑在内了。
		// Exactly one cover ends up visible, the one at index; an index outside 0 to 7 hides them
		// all.
		for (int i = 0; i < coverList.size(); i++) {
			View cover = coverList.get(i);
			if (i == index) {
				cover.setVisibility(View.VISIBLE);
			} else {
				cover.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.groups_user_head_custom_layer) {
			// If another tile is selected and a custom photo exists, reselect it and restore its URL
			// (empty for a local file, which is then uploaded). Otherwise open the camera/gallery chooser.
			if (selectedIndex != -1 && selectedIndex != 0) {
				if (customPhotoChosen) {
					selectAvatar(0);
					avatarUrl = customAvatarUrl;
				} else {
					restoreConnection();
				}
			} else {
				restoreConnection();
			}
		} else if (id == R.id.groups_user_head_pic1_layer) {
			// Each preset sets a non-empty URL, so the submit task sends that URL and no local
			// path.
			clearSelection();
			selectAvatar(1);
			avatarUrl = "https://avatars.example/2014/06/9b6ae732.png";
		} else if (id == R.id.groups_user_head_pic2_layer) {
			clearSelection();
			selectAvatar(2);
			avatarUrl = "https://avatars.example/2014/06/3b470248.png";
		} else if (id == R.id.groups_user_head_pic3_layer) {
			clearSelection();
			selectAvatar(3);
			avatarUrl = "https://avatars.example/2014/06/eea58f62.png";
		} else if (id == R.id.groups_user_head_pic4_layer) {
			clearSelection();
			selectAvatar(4);
			avatarUrl = "https://avatars.example/2014/06/924c6545.png";
		} else if (id == R.id.groups_user_head_pic5_layer) {
			clearSelection();
			selectAvatar(5);
			avatarUrl = "https://avatars.example/2014/06/737b46fa.png";
		} else if (id == R.id.groups_user_head_pic6_layer) {
			clearSelection();
			selectAvatar(6);
			avatarUrl = "https://avatars.example/2014/06/ae555d28.png";
		} else if (id == R.id.groups_user_head_pic7_layer) {
			clearSelection();
			selectAvatar(7);
			avatarUrl = "https://avatars.example/2014/06/39af656c.png";
		} else if (id == R.id.groups_register_head_name_next) {
			String userEntered = nameEdit.getText().toString().trim();
			// The skip dialog appears if no tile was chosen or the name is empty. Otherwise the
			// name must pass isValidCompanyName, and when it fails nothing is submitted from here.
			if (selectedIndex == -1 || "".equals(userEntered)) {
				// 用户没有上传头像或者没有填写姓名，显示跳过对话框。
				showSkipDialog(this);
			} else {
				if (!"".equals(userEntered)) {
					if (CommonUtils.isValidCompanyName(userEntered)) {
						setLabel(userEntered);
					}
				} else {
					setLabel(defaultNickname);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 returns from the gallery picker, code 12 from cropping, and code 8 from
		// the camera. Codes 11 and 8 both lead to cropping under code 12.
		if (requestCode == 11
				&& resultCode == RESULT_OK) {
			// Only the first returned path is used, so the picker must return at least one.
			List<String> paths = (List<String>) data.getExtras()
					.getSerializable("key_photos");
			ActivityNavigator.startCropImage(this, Uri.fromFile(new File(paths.get(0))),
					12);
		} else if (requestCode == 12
				&& resultCode == RESULT_OK) {
			if (data != null) {
				Bitmap resizedBitmap = null;
				// The cropped result is read from the same cache file tmpUpload.jpg that the
				// camera writes to. Each photo overwrites the previous one.
				photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
				resizedBitmap = ImageCache.loadBitmap(photoPath);
				customAvatar.setImageBitmap(resizedBitmap);

				// 用户主动选择了头像
				customPhotoChosen = true;
				selectAvatar(0);
				// Clearing both URLs makes the task upload photoPath, and makes a later click on
				// the custom tile restore an empty URL rather than an old one.
				avatarUrl = "";// 清空服务器url
				customAvatarUrl = "";
			}
		} else if (requestCode == 8 && resultCode == RESULT_OK) {
			photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
			// 读取图片文件，按EXIF带有的旋转信息旋转图片。
			Bitmap compressedBitmap = CommonUtils.decodeScaledBitmap1024(photoPath);
			int r = CommonUtils.getExifRotation(photoPath);
			if (r != 0) {
				Bitmap targetBitmap = CommonUtils.rotateBitmap(r, compressedBitmap);
				CommonUtils.saveBitmapAsJpeg(photoPath, targetBitmap);
			}
			CommonUtils.scanMediaFile((Context) this, photoPath);
			ActivityNavigator.startCropImage(this, Uri.fromFile(new File(photoPath)), 12);
		}
	}

	/**
	 * Confirming submits with the typed name, or with defaultNickname if the field is empty. If no
	 * tile was ever chosen, avatarUrl is still empty, so the task passes photoPath, which stays
	 * null unless the camera was opened.
	 */
	public void showSkipDialog(Activity a) {
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this,
				"Novaline提示");
		builder.setMessage("您还没有设定姓名或头像，确定跳过此步骤吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nickName = nameEdit.getText().toString().trim();
				if (nickName.equals("")) {
					setLabel(defaultNickname);
				} else {
					setLabel(nickName);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private void clearSelection() {
		if (selectedIndex > -1 && selectedIndex < 8) {
		}
	}

	private class RegisterSubmitTask extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private RegisterUserInfo response;
		private String nickname;

		public RegisterSubmitTask(String nickname) {
			this.nickname = nickname;
		}

		/**
		 * A local path is sent only when avatarUrl is empty. With a preset or prefilled URL,
		 * avatarPath stays null and only the URL goes to the server.
		 */
		protected Void registerInBackground(Void... params) {
			String avatarPath = null;
			if (avatarUrl.equals("")) {
				avatarPath = photoPath;
			}
			if (tuishibenData != null) {
				response = ServerApi.regByTuishibenId(
						tuishibenData.getTuishiben_id(),
						tuishibenData.getCheck_token(), password, nickname,
						avatarUrl, avatarPath);
			} else {
				response = ServerApi.register(loginName, nickname, password,
						avatarUrl, avatarPath);
			}
			return null;
		}

		protected void handleResult(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(response,
					RegisterHeadNameActivity.this, false)) {
				// The activity is finished first; the navigation below still runs from this
				// method.
				finish();
				String status = response.getIs_verify();
				// A status of "0" opens the email-unverified screen with the credentials and the
				// server's check hint. The avatar comes from the returned data, or is "" when
				// there is none.
				if ("0".equals(status)) {
					String avatar = null;
					if (response.getData() != null) {
						avatar = (response.getData()).getAvatar();
					} else {
						avatar = "";
					}
					ActivityNavigator.startEmailUnverify(RegisterHeadNameActivity.this, nickname, loginName, password, response.getCheck_hint(), avatar);
					return;
				} else {
					//注册成功后，再更新缓存的用户名
					if (tuishibenData != null) {
						// The account saved for next time is the tuishiben id when registration
						// used it, and the login name otherwise.
						AppSettings.setLastAccount(RegisterHeadNameActivity.this.tuishibenData
								.getTuishiben_id());
					} else {
						AppSettings.setLastAccount(RegisterHeadNameActivity.this.loginName);
					}
					
					//取得组织信息
					ArrayList<OrganizationInfoContent> company = null; 
					// The company list must be read here, because currentUser below is the same
					// object, and setCompany(null) would otherwise wipe the list passed to the
					// switch screen.
					company = response.getData().getCompany();
					
					//更新用户信息
					UserProfile currentUser = response.getData();
					currentUser.setCompany(null);
					currentUser.setAccount(RegisterHeadNameActivity.this.loginName);
					UserSession.setCurrentUser(currentUser, false);
					
					// 注册成功后，进入执行选择组织
					ActivityNavigator.startSwitchOrganization(RegisterHeadNameActivity.this, company, true, true);
				}
			} else {
				CommonUtils.showAlert((Context) RegisterHeadNameActivity.this, "提交失败，请重新提交。");
			}
			// Resetting the task lets a failed submission be retried. The unverified branch
			// returns before this line, but the activity is already finishing by then.
			submitTask = null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = DialogUtils
						.createTitledDialog(RegisterHeadNameActivity.this,
								"提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return registerInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}
	}

	private void setLabel(String userEntered) {
		// Ignores the call while a submission is running, so repeated taps or dialog confirms do
		// not send duplicate registrations.
		if (submitTask == null) {
			CommonUtils.hideKeyboard(this, nameEdit);
			submitTask = new RegisterSubmitTask(userEntered);
			submitTask.executeOnExecutor(BaseRequest.executor);
		}
	}
	
	/**
	 * 弹出选择头像来源（相机或相册）的对话框。
	 */
	public void restoreConnection() {
		ArrayList<CharSequence> snapshots = new ArrayList<CharSequence>();
		snapshots.add("相机");
		snapshots.add("从相册选择");
		snapshots.add("取消");
		final CharSequence[] items = snapshots
				.toArray(new CharSequence[snapshots.size()]);
		final AlertDialog.Builder builder = DialogUtils2
				.createTitledDialog(this, "");
		// Items are matched by their text; the cancel entry matches neither branch, so choosing it
		// only dismisses the dialog.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence selectedItem = items[which];
				if (selectedItem.equals("相机")) {
					takePhoto();
				} else if (selectedItem.equals("从相册选择")) {
					pickFromGallery();
				} 
			}
		});
		AlertDialog dialog1 = builder.setTitle("请选择").create();
		dialog1.show();
	}

	public void takePhoto() {
		// The camera writes to the cache path that the code 8 branch of onActivityResult reads
		// back.
		photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}
	
	/**
	 * 从三方登录返回的信息中取得用户姓名和头像
	 */
	private void fillFromProfile() {
		// The linked third-party accounts are checked in a fixed order, and the nickname comes
		// from the first one whose uid is non-empty; the rest are ignored.
		UserProfile up = AppSettings.getSavedUserProfile();
		
		if (up != null) {
			if (!up.getBaidu_uid().equals("")) {
				this.nameEdit.setText(up.getBaidu_nickname());//设置姓名，百度
			} else if (!up.getSina_uid().equals("")) {
				this.nameEdit.setText(up.getSina_nickname());//设置姓名，新浪
			} else if (!up.getWeixin_uid().equals("")) {
				this.nameEdit.setText(up.getWeixin_nickname());//设置姓名，微信
			} else if (!up.getQq_uid().equals("")) {
				this.nameEdit.setText(up.getQq_nickname());//设置姓名，QQ
			} else if (!up.getTencent_uid().equals("")) {
				this.nameEdit.setText(up.getTencent_nickname());//设置姓名，腾讯微博
			} else if (!up.getGoogle_uid().equals("")) {
				this.nameEdit.setText(up.getGoogle_nickname());//设置姓名，谷歌
			}
			
			// A saved avatar fills the custom tile and marks it as chosen. Setting both avatarUrl
			// and customAvatarUrl means reselecting the tile later restores this URL, and nothing
			// is uploaded.
			if (up.getAvatar() != null) {//设置头像
				ImageLoader.getInstance().displayImage(
						up.getAvatar(),
						customAvatar,
						DefaultBitmaps.getTransparent(),
						resourceHolder);
				selectAvatar(0);
				customLayer.setBackgroundResource(R.drawable.groups_user_head_selected);
				customPhotoChosen = true;
				avatarUrl = up.getAvatar();
				customAvatarUrl = up.getAvatar();
				Log.v("avatar", up.getAvatar());
			}
		}
	}
}
