/*
 * Collects a new company's name, an optional logo and a size level, then hands them to the
 * function-option screen. The size choices come from a bundled company_config.json asset parsed
 * through ServerApi.parseContent. Each choice becomes a row whose radio image toggles the
 * selection and sets companyLevel and companyType. The logo goes through a camera or album pick
 * and then a crop step, linked in onActivityResult by request codes 8 for the camera, 11 for the
 * album and 12 for the crop. The cropped image is read back from the cache file tmpUpload.jpg, and
 * logoPath names that file after a camera launch or a finished crop.
 */
package com.smart.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.content.ApplicationConfigContent.InitConfigContent;
import com.smart.content.CompanyInitConfigContent;
import com.smart.content.CompanyInitConfigContent.CompanyLevelContent;
import com.smart.content.CompanyInitConfigContent.CompanyTypeContent;
import com.smart.net.ServerApi;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RegisterCompanyActivity extends GroupsBaseActivity implements
		OnClickListener {

	private LinearLayout backLayout;

	private EditText companyNameEdit;

	private ImageView logoImage;

	private TextView titleText;

	private LinearLayout sizeRoot;

	private Button nextButton;

	/**
	 * Refreshed from the edit text on every tap of the next button.
	 */
	private String companyName = "";

	/** local path of the logo image to upload */
	private String logoPath = null;

	/**
	 * Level string of the selected size row. An empty string or null both mean nothing is
	 * selected, and either blocks the next step.
	 */
	private String companyLevel = "";

	/**
	 * Created in buildSizeItems. Only its level is set here, right before navigation.
	 */
	private InitConfigContent initConfig;

	private ArrayList<ImageView> sizeImageViews;

	/**
	 * Parsed config entries. A row's index into this list is the value selectSizeItem receives.
	 */
	ArrayList<CompanyLevelContent> sizeLevels;

	CompanyTypeContent companyType;
	//默认选中的公司size
	private int selectedSizeIndex = -1;

	@Override
	public void onUserChanged(boolean val) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_company);
		initCompanyViews();
	}

	private void initCompanyViews() {

		sizeRoot = (LinearLayout) findViewById(R.id.company_size_root);

		backLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		backLayout.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("新建公司");

		companyNameEdit = (EditText) findViewById(R.id.company_name);

		logoImage = (ImageView) findViewById(R.id.company_logo);
		logoImage.setOnClickListener(this);

		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		// 取得所有的公司规模配置项
		loadCompanyConfig();
	}

	private void buildSizeItems(ArrayList<CompanyLevelContent> levelDescs) {
		initConfig = new InitConfigContent();
		sizeImageViews = new ArrayList<ImageView>();
		for (int i = 0; i < levelDescs.size(); i++) {
			addSizeItem(i, levelDescs.get(i));
		}
	}

	/**
	 * Resets every radio image first, then either selects the tapped row or, if that row was
	 * already selected, clears the selection. For example, tapping row 2 while selectedSizeIndex
	 * is -1 selects it and stores 2. Tapping row 2 again clears companyLevel and companyType and
	 * sets the index back to -1.
	 */
	private void selectSizeItem(int selectedIndex, ImageView selectedImge,
			ArrayList<ImageView> imgs) {
		if (imgs != null) {
			for (ImageView img : imgs)
				img.setImageResource(R.drawable.groups_radio_disactive);
		}
		if (selectedIndex > -1) {
			if (selectedIndex != selectedSizeIndex) {
				selectedImge.setImageResource(R.drawable.ic_select);
				companyLevel = sizeLevels.get(selectedIndex).getLevel();
				companyType = sizeLevels.get(selectedIndex).getLevel_content();
				selectedSizeIndex = selectedIndex;
			} else {
				selectedImge.setImageResource(R.drawable.groups_radio_disactive);
				companyLevel = null;
				companyType = null;
				selectedSizeIndex = -1;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.groups_titlebar_left_btn) {
			finish();
		} else if (v.getId() == R.id.company_logo) {
			restoreConnection();
		} else if (v.getId() == R.id.next) {

			companyName = companyNameEdit.getText().toString();

			// 设置公司名称
			if ((companyName != null) && (!companyName.equals(""))) {

				// 设置公司内容
				if (!(companyLevel == null) && !(companyLevel.equals(""))) {

					// 校验公司名称的合法性
					if (CommonUtils.isValidCompanyName(companyName)) {
						// 设置level
						initConfig.setLevel(companyLevel);
						// logoPath is still null if no logo was chosen.
						ActivityNavigator.startCompanyFunctionOption(this,
								companyName, logoPath, initConfig, companyType);
					}

				} else {
					CommonUtils.showToast("请选择公司规模", Toast.LENGTH_SHORT);
				}
			} else {
				CommonUtils.showToast("请填写公司名称", Toast.LENGTH_SHORT);
			}
		}
	}

	/*
	 * 增加公司规模
	 */
	private void addSizeItem(final int index, CompanyLevelContent levelContent) {
		// A null config entry makes no row, but the loop index still advances, so later rows keep
		// their position in sizeLevels.
		if (levelContent != null) {
			View itemView = getLayoutInflater().inflate(
					R.layout.company_size_list_item, null);
			TextView titleName = (TextView) itemView
					.findViewById(R.id.title_name);
			RelativeLayout root = (RelativeLayout) itemView
					.findViewById(R.id.root);
			final ImageView rightImage = (ImageView) itemView
					.findViewById(R.id.right_img);
			// Collected so selectSizeItem can reset every row's image before marking one.
			sizeImageViews.add(rightImage);

			// Prefixing "" turns a null name into the text "null" instead of throwing.
			titleName.setText("" + levelContent.getName());

			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectSizeItem(index, rightImage, sizeImageViews);
				}
			});

			sizeRoot.addView(itemView);
		}
	}

	private void loadCompanyConfig() {
		String jsonString = null;
		AssetManager assetManager = IKanApplication.appContext.getAssets();
		try {
			// Reads the bundled asset through the application context. The stream is closed in
			// finally even if reading fails.
			InputStream fis = assetManager.open("company_config.json");
			try {
				jsonString = CommonUtils.readStreamToString(fis);
			} finally {
				fis.close();
			}
			CompanyInitConfigContent initConfigContent = ServerApi.parseContent(jsonString, CompanyInitConfigContent.class);
			sizeLevels = initConfigContent.getData();
			buildSizeItems(sizeLevels);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理选择照片的事件
		if (requestCode == 11
				&& resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			@SuppressWarnings("unchecked")
			List<String> result = (List<String>) bundle
					.getSerializable("key_photos");
			ActivityNavigator.startCropAvatar(this,
					Uri.fromFile(new File(result.get(0))),
					12);
		} else if (requestCode == 12
				&& resultCode == RESULT_OK) {
			// 处理裁切后的头像界面
			if (data != null) {
				logoPath = CommonUtils
						.buildCacheDataPath("tmpUpload.jpg");

				Bitmap bm = ImageCache.loadBitmap(logoPath);
				logoImage.setImageBitmap(bm);
			}
		} else if (requestCode == 8
				&& resultCode == RESULT_OK) {
			logoPath = CommonUtils
					.buildCacheDataPath("tmpUpload.jpg");
			Bitmap bitmap = CommonUtils.decodeScaledBitmap1024(logoPath);

			int angle = CommonUtils.getExifRotation(logoPath);
			// The file is rewritten only when a rotation is needed. A zero angle leaves the
			// camera's file as it is.
			if (angle != 0) {
				bitmap = CommonUtils.rotateBitmap(angle, bitmap);
				CommonUtils.saveBitmapAsJpeg(logoPath, bitmap);
			}
			CommonUtils.scanMediaFile((Context) this, logoPath);

			ActivityNavigator
					.startCropAvatar(
							this,
							Uri.fromFile(new File(logoPath)),
							12);
		}
	}

	public void restoreConnection() {
		ArrayList<String> headActions = new ArrayList<String>();
		headActions.add("相机");
		headActions.add("从相册选择");
		headActions.add("取消");

		// Options are matched by their text, so the labels checked in the listener must stay equal
		// to those added above. The cancel entry only dismisses the dialog.
		final CharSequence[] options = headActions.toArray(new CharSequence[headActions.size()]);
		DialogUtils2.createTitledDialog(this, "").setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence name = options[which];
				if (name.equals("相机")) {
					launchCamera();
				} else if (name.equals("从相册选择")) {
					pickFromAlbum();
				}
			}
		}).setTitle("请选择").create().show();
	}

	public void launchCamera() {
		// The camera writes its full-size output to this cache path, which onActivityResult reads
		// under request code 8.
		logoPath = CommonUtils
				.buildCacheDataPath("tmpUpload.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(logoPath)));

		startActivityForResult(intent,
				8);

	}

	private void pickFromAlbum() {
		ActivityNavigator.startPhotoSelector(RegisterCompanyActivity.this, true);
	}

}
