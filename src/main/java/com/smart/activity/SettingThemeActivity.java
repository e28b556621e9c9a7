/*
 * Lets the user pick a visual theme from a grid of nine named presets; each cell previews its
 * theme with the current user's nickname, company name and avatar. ThemeAdapter both builds the
 * cells and handles taps: a tap passes the theme name to updateLabel, shows a success toast and
 * closes the screen after a delay. The theme names also serve as keys for
 * AppConstants.getThemeStyle, which supplies each preview's text color and background.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.custom.CircleAvatar;

public class SettingThemeActivity extends GroupsBaseActivity {
	private LinearLayout titleBarLeftBtn;
	private TextView titleBarLeftText;
	private GridView themeGrid;

	/**
	 * This order is the grid order. Each name must be one that AppConstants.getThemeStyle can
	 * resolve, because the adapter reads textColor and thumbRes from the result.
	 */
	private String[] themeNames = {"新春", "星空", "皓白", "丰收", "热情", "科技", "神秘", "朴素", "田园"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_theme);

		restoreConnection();
	}

	public void restoreConnection() {
		titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleBarLeftText.setText("个性化主题");

		themeGrid = (GridView) findViewById(R.id.setting_theme_grid);
		ThemeAdapter adapter = new ThemeAdapter();
		themeGrid.setAdapter(adapter);
		// The adapter also listens for clicks, so a tapped position maps back through the same
		// names array.
		themeGrid.setOnItemClickListener(adapter);
	}

	@Override
	public void onUserChanged(boolean fake) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Holds a cell's views in the view's tag, so a recycled cell skips the findViewById lookups.
	 */
	public class ViewHolder {
		CircleAvatar avatarImg;
		TextView userNameText;
		TextView companyNameText;
		TextView themeNameText;
		LinearLayout previewBackground;
	}

	class ThemeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return themeNames.length;
		}

		@Override
		public Object getItem(int position) {
			return themeNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A cell is inflated and tagged only when no recycled view is offered. Every call then
		 * rebinds all text, colors, the avatar and the background, so a reused cell never keeps a
		 * previous theme.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder listItemView;

			if (convertView == null) {
				listItemView = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_setting_theme, null);
				listItemView.companyNameText = (TextView) convertView.findViewById(R.id.listarray_theme_company_name);
				listItemView.userNameText = (TextView) convertView.findViewById(R.id.listarray_theme_user_name);
				listItemView.themeNameText = (TextView) convertView.findViewById(R.id.listarray_theme_name);
				listItemView.previewBackground = (LinearLayout) convertView.findViewById(R.id.listarray_theme_preview_root);
				listItemView.avatarImg = (CircleAvatar) convertView.findViewById(R.id.listarray_theme_avatar);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ViewHolder) convertView.getTag();
			}

			String themeName = (String) getItem(position);
			AppConstants.ThemeStyle themeStyle = AppConstants.getThemeStyle(themeName);
			listItemView.userNameText.setTextColor(themeStyle.textColor);
			listItemView.companyNameText.setTextColor(themeStyle.textColor);
			listItemView.themeNameText.setText(themeName);

			listItemView.userNameText.setText(currentUser.getNickname());
			// getCom_info() is dereferenced directly, so currentUser must carry company info here.
			listItemView.companyNameText.setText(currentUser.getCom_info().getCompany_name());
			listItemView.themeNameText.setText(themeName);
			ImageLoader.getInstance().displayImage(currentUser.getAvatar(), listItemView.avatarImg, DefaultBitmaps.getTransparent(), resourceHolder);

			listItemView.previewBackground.setBackgroundResource(themeStyle.thumbRes);

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			String themeName = (String) getItem(position);
			updateLabel(themeName);
			CommonUtils.showToast("设置成功", 10);
			IKanApplication.finishActivityDelayed(SettingThemeActivity.this);
		}
	}
}
