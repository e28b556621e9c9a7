package com.smart.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.tornero.ai.R;

import java.util.ArrayList;

/**
 * The first-use guides drawn over the home screens: each shows once, until the user taps it
 * away; leaving its tab takes a guide that is still showing off the screen.
 */
public class GuideOverlay {

	private static final String CREATE_TASK_GUIDE_KEY = "GUIDE_CREATE_TASK_SHOWN";
	private static final String APPLICATION_GUIDE_KEY = "GUIDE_COVER_APPLICATION_SHOWN";

	private static UserGuideBase todayGuide;
	private static UserGuideBase applicationGuide;

	/** The guide to creating a task, on the today screen. */
	public static void showCreateTaskGuide(Activity activity, UserGuideBase.UserGuideListener listener) {
		if (todayGuide == null) {
			todayGuide = show(activity, R.layout.guide_create_task, CREATE_TASK_GUIDE_KEY, listener);
		}
	}

	/** The guide to the application grid, shown while its fragment is on screen. */
	public static void showCoverApplicationGuide(Activity activity, Fragment fragment,
			UserGuideBase.UserGuideListener listener) {
		if (applicationGuide == null && fragment.isAdded()) {
			applicationGuide = show(activity, R.layout.guide_smart_cover_application_fragment,
					APPLICATION_GUIDE_KEY, listener);
		}
	}

	/** Takes the today screen's guide off the screen; it shows again next time until read. */
	public static void resetToday() {
		todayGuide = remove(todayGuide);
	}

	public static void resetApplication() {
		applicationGuide = remove(applicationGuide);
	}

	private static UserGuideBase remove(UserGuideBase guide) {
		if (guide != null) {
			guide.removeGuideView();
		}
		return null;
	}

	private static UserGuideBase show(Activity activity, int layout, final String shownKey,
			final UserGuideBase.UserGuideListener listener) {
		if ("1".equals(AppSettings.getConfigString(shownKey))) {
			return null;
		}
		View guideView = activity.getLayoutInflater().inflate(layout, null);
		final UserGuideBase guide = new UserGuideBase(new ArrayList<Integer>(),
				UserGuideBase.USER_GUIDE_TYPE.USER_GUIDE_HOME, guideView, activity);
		guide.setListener(new UserGuideBase.UserGuideListener() {
			@Override
			public boolean canShowGuide(UserGuideBase.USER_GUIDE_TYPE type) {
				return listener == null || listener.canShowGuide(type);
			}

			@Override
			public void onGuideReady(UserGuideBase client, UserGuideBase.USER_GUIDE_TYPE type) {
				if (listener != null) {
					listener.onGuideReady(client, type);
				}
			}

			@Override
			public void onGuideFinished() {
				finished(shownKey);
				if (listener != null) {
					listener.onGuideFinished();
				}
			}
		});
		guide.show();
		return guide;
	}

	/** The guide was tapped away: it is not shown again. */
	private static void finished(String shownKey) {
		AppSettings.putConfigString(shownKey, "1");
		if (CREATE_TASK_GUIDE_KEY.equals(shownKey)) {
			todayGuide = null;
		} else {
			applicationGuide = null;
		}
	}
}
