/*
 * Drives the splash step counter. onCreate binds the login root, starts the fade and then creates
 * the app directories. The step counter is shared by two events, and each change posts its new
 * value as Message.what. The fade's end adds 1, and a user change adds 2 through advanceStep.
 */
package com.tornero.ai;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;

/**
 * Splash screen base class. It fades in init_root and posts the current step number to messageHandler,
 * which a subclass sets; nothing is posted while it is null.
 */
public class InitBaseActivity extends GroupsBaseActivity {
	
	/**
	 * Ends at 3 once both the fade has ended and a user change has arrived, in either order: fade
	 * first gives 0→1→3 (posts 1 then 3), user first gives 0→2→3 (posts 2 then 3).
	 */
	int step = 0;
	public boolean ready = false;
	LinearLayout loginRoot;
	
	Handler messageHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.init);
		restoreConnection();
		this.playIntroAnimation();

		AppConstants.createAppDirectories();
	}
	

	private void restoreConnection() {
		loginRoot = (LinearLayout) findViewById(R.id.init_login_root);
	}
	
	void playIntroAnimation() {
		AlphaAnimation logoAnim = new AlphaAnimation(0.1f, 1.0f);
		// The fade goes from 10% to full opacity over 1500 ms, and its end is what advances the
		// step.
		logoAnim.setDuration(1500);
		RelativeLayout logoRoot = (RelativeLayout) (findViewById(R.id.init_root));
		logoRoot.startAnimation(logoAnim);
		Animation.AnimationListener animListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// The network check runs when the fade starts, so an offline device is warned
				// while the splash is still showing.
				if (!CommonUtils.isNetworkConnected(InitBaseActivity.this)) {
					CommonUtils.showToast("网络连接错误,请检查网络", 10);
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				step++;
				if (InitBaseActivity.this.messageHandler != null) {
					Message m = new Message();
					m.what = step;
					m.setTarget(InitBaseActivity.this.messageHandler);
					m.sendToTarget();
				}
			}
		};
		logoAnim.setAnimationListener(animListener);
	}
	
	void advanceStep() {
		// This guard makes a second user change a no-op once step has reached 2 or 3, so the +2 is
		// applied at most once.
		if (step <= 1) {
			step += 2;
			if (InitBaseActivity.this.messageHandler != null) {
				Message m = new Message();
				m.what = step;
				m.setTarget(InitBaseActivity.this.messageHandler);
				m.sendToTarget();
			}
		}
	}
	
	@Override
	public void onUserChanged(boolean success)
	{
		this.advanceStep();
	}

}
