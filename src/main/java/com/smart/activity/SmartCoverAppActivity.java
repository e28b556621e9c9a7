/*
 * Hosts a single-page pager showing an AppGridFragment and lets that fragment claim touches and
 * back presses. Each touch goes to the fragment's consumeTouch first. Back and onPause both try to
 * close an open folder through restoreConnection, and back exits the app only when nothing was
 * closed. Broadcast events go to the grid, and event type 10 also notifies completionCallback when
 * one is set.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tornero.ai.AppExitHelper;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.AppGridFragment;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.GuideOverlay;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;

import java.util.ArrayList;

public class SmartCoverAppActivity extends GroupsBaseActivity {
	public static final String TAG = "SmartCoverActivity";
	private ViewPager coverPager;
	private TabFragmentAdapter pagerAdapter;
	private ArrayList<Object> pageClasses = new ArrayList<>();
	/**
	 * Called from onBroadcastEvent for event type 10; it stays null unless assigned.
	 */
	CompletionCallback completionCallback = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a signed-in user the activity finishes without building the pager, so
		// pagerAdapter stays null.
		if(UserSession.getCurrentUser() == null){
			finish();
		}else{
			setContentView(R.layout.activity_smart_cover_app);
			this.coverPager = (ViewPager) this.findViewById(R.id.smart_cover_page);
			this.setupPager();
			GuideOverlay.showCreateTaskGuide(this, null);
		}
	}
	/**
	 * A touch the grid consumes never reaches normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (this.pagerAdapter != null) {
			boolean consume = false;
			if (this.pagerAdapter.getCurrentFragment() instanceof AppGridFragment) {
				consume = ((AppGridFragment) this.pagerAdapter.getCurrentFragment()).consumeTouch(e);
			}
			if (consume) {
				return true;
			}
		}
		return super.dispatchTouchEvent(e);
	}
	private void setupPager() {
		this.pageClasses.add(AppGridFragment.class);
		TabFragmentAdapter.PageProvider provider = new TabFragmentAdapter.PageProvider() {
			@Override
			public BaseFragment createFragment(int position) {
				return null;
			}

			@Override
			public void onPageSelected(int index) {
			}

			@Override
			public void bindFragment(BaseFragment fragment, int position) {
				fragment.bindData(SmartCoverAppActivity.this, null, position, pagerAdapter);
			}
		};
		this.pagerAdapter = new TabFragmentAdapter(this.getSupportFragmentManager(), this.coverPager);
		this.pagerAdapter.setPageProvider(provider);
		this.pagerAdapter.setItems(this.pageClasses);
		this.pagerAdapter.selectTab(0);
		this.coverPager.setAdapter(this.pagerAdapter);
		this.coverPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				return false;
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onUserChanged(boolean authenticated) {

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Closes any open folder on pause; the result is ignored.
		this.restoreConnection();
	}
	@Override
	public void onBroadcastEvent(int eventType, Object data) {
		super.onBroadcastEvent(eventType, data);
		AppGridFragment cf = (AppGridFragment) this.pagerAdapter.getFragment(0);
		if (cf != null) {
			cf.onDataEvent(eventType, data);
		}
		if(eventType == 10){
			if(completionCallback != null){
				completionCallback.onComplete();
			}
		}
	}
	/**
	 * Returns true only when the current grid fragment exists and closed a folder.
	 */
	public boolean restoreConnection() {
		boolean consumed = false;
		AppGridFragment cf = (AppGridFragment) this.pagerAdapter.getCurrentFragment();
		if (cf != null) {
			consumed = cf.dismissFolder();
		}
		return consumed;
	}
	public boolean hasExtraBackHandler() {
		return false;
	}
	/**
	 * Back is always consumed: it closes an open folder, and only when none was open does the app
	 * exit. Other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!this.restoreConnection() && !this.hasExtraBackHandler()) {
				AppExitHelper.exitApp();
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onCustomEvent(Object e) {
		return super.onCustomEvent(e);
	}
	@Override
	public void onLabelChanged(String text) {
		// Passes the query text on to the pager adapter.
		this.pagerAdapter.onQueryChanged(text);
	}
	public interface CompletionCallback{
		public void onComplete();
	}
}
