package com.smart.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.R;

/**
 * The footer row of a paged list. It shows "tap to load more" when another page may exist, a
 * turning wheel while a page loads, and nothing once the list is complete. A tap in the first
 * state is handed to the click listener, which loads the next page.
 */
public class LoadMoreFooter {

	private final View root;
	private final ImageView loadingImage;
	private final TextView hintText;
	private boolean clickable = false;

	public LoadMoreFooter(Context context, ListView listView, final View.OnClickListener listener) {
		View footer = LayoutInflater.from(context).inflate(R.layout.list_loadmore, null);
		root = footer.findViewById(R.id.woniu_list_loadmore_root);
		loadingImage = (ImageView) footer.findViewById(R.id.woniu_list_load_img);
		hintText = (TextView) footer.findViewById(R.id.woniu_list_load_text);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickable && listener != null) {
					listener.onClick(v);
				}
			}
		});
		listView.addFooterView(footer, null, false);
		hideFooter();
	}

	public void showClickToLoad() {
		clickable = true;
		root.setVisibility(View.VISIBLE);
		loadingImage.clearAnimation();
		loadingImage.setVisibility(View.GONE);
		hintText.setText("点击加载更多");
	}

	public void showLoading() {
		clickable = false;
		root.setVisibility(View.VISIBLE);
		loadingImage.setVisibility(View.VISIBLE);
		RotateAnimation turn = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		turn.setDuration(1000);
		turn.setRepeatCount(Animation.INFINITE);
		turn.setInterpolator(new LinearInterpolator());
		loadingImage.startAnimation(turn);
		hintText.setText("正在加载...");
	}

	public void hideFooter() {
		clickable = false;
		loadingImage.clearAnimation();
		root.setVisibility(View.GONE);
	}
}
