/*
 * One page of a four-page splash sequence, whose layout is chosen by the position set through
 * bindData. After inflating, it sets the top area to a fixed share of the screen height, and on
 * the third page it places decorative images by fractions of the screen size.
 */
package com.smart.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;

public class SplashPageFragment extends BaseFragment {
	@Override
	public void bindData(GroupsBaseActivity activity, Object tag, int position,
			TabFragmentAdapter adapter) {
		// The tag argument is ignored; only the activity, position and adapter are kept.
		super.bindFragment(activity, position, adapter);
	}
	
	@Override
	public void setEditMode(boolean isEdit) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int resID = 0;
		// Only positions 0 to 3 have a layout; any other position leaves resID at 0.
		if (position == 0) {
			resID = R.layout.fragment_init_splash1;
		} else if (position == 1) {
			resID = R.layout.fragment_init_splash2;
		} else if (position == 2) {
			resID = R.layout.fragment_init_splash3;
		} else if (position == 3) {
			resID = R.layout.fragment_init_splash4;
		}
		View root = inflater.inflate(resID, null);
		initSplashLayout(root);
		return root;
	}
	
	private void initSplashLayout(View root){
		RelativeLayout topLayout = (RelativeLayout)root.findViewById(R.id.top_root);
		RelativeLayout bottomLayout = (RelativeLayout)root.findViewById(R.id.bottom_root);
		// The top area takes 57% of the height that CommonUtils returns. For example, 2000 px
		// gives 1140.
		int mainViewHeight = (int) (CommonUtils.getScreenHeightMinusDp((Context) hostActivity, 0) * 0.57);
		
		LayoutParams params = (LayoutParams)topLayout.getLayoutParams();
		params.height = mainViewHeight;
		topLayout.setLayoutParams(params);
		
		// Only the third page (position 2) positions the bubble, sky and cloud images, each by a
		// share of the screen height or width.
		if (position == 2) {
			ImageView bubble = (ImageView)root.findViewById(R.id.bubble_img);
			LayoutParams params1 = (LayoutParams)bubble.getLayoutParams();
			params1.topMargin = (int) (CommonUtils.getScreenHeightMinusDp((Context) hostActivity, 0) * 0.15);
			params1.rightMargin = (int) (CommonUtils.getScreenWidthMinusDp((Context) hostActivity, 0) * 0.2);
			
			ImageView sky = (ImageView)root.findViewById(R.id.sky_img);
			LayoutParams params2 = (LayoutParams)sky.getLayoutParams();
			params2.bottomMargin = (int) (CommonUtils.getScreenHeightMinusDp((Context) hostActivity, 0) * 0.23);
			sky.setLayoutParams(params2);
			
			ImageView cloud = (ImageView)root.findViewById(R.id.cloud_img);
			LayoutParams params3 = (LayoutParams)cloud.getLayoutParams();
			params3.height = (int) (CommonUtils.getScreenHeightMinusDp((Context) hostActivity, 0) * 0.5);
			cloud.setLayoutParams(params3);
		}
	}
}
