package com.smart.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornero.ai.R;

/**
 * The header row of a chat list that loads older messages. While it is ready, scrolling to the
 * top of the list or tapping it asks the listener for more; it turns while they load and goes
 * away when there is nothing older.
 */
public class LoadMoreHeader {

	public interface LoadMoreListener {
		void onLoadMore();
	}

	private final View root;
	private final ImageView loadingImage;
	private final LoadMoreListener listener;
	private boolean ready = false;
	private boolean loading = false;

	public LoadMoreHeader(Context context, ListView listView, LoadMoreListener listener) {
		this.listener = listener;
		View header = LayoutInflater.from(context).inflate(R.layout.head_loadmore, null);
		root = header.findViewById(R.id.head_loadmore_root);
		loadingImage = (ImageView) header.findViewById(R.id.head_loadmore_img);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestMore();
			}
		});
		listView.addHeaderView(header, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
					requestMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		hideHeader();
	}

	private void requestMore() {
		if (ready && !loading) {
			startLoading();
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	public void startLoading() {
		loading = true;
		root.setVisibility(View.VISIBLE);
		RotateAnimation turn = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		turn.setDuration(1000);
		turn.setRepeatCount(Animation.INFINITE);
		turn.setInterpolator(new LinearInterpolator());
		loadingImage.startAnimation(turn);
	}

	/**
	 * Ends a load; older messages may still exist, so the header stays ready for the next one.
	 * After a failure the next scroll or tap tries again.
	 */
	public void stopLoading(boolean failed) {
		loading = false;
		ready = true;
		loadingImage.clearAnimation();
		root.setVisibility(View.VISIBLE);
	}

	public void hideHeader() {
		loading = false;
		ready = false;
		loadingImage.clearAnimation();
		root.setVisibility(View.GONE);
	}
}
