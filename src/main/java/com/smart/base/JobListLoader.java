package com.smart.base;

import android.os.AsyncTask;

import com.smart.content.JobListContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

import java.util.ArrayList;

/**
 * Loads the tasks that must be done before the task with the given id (its advance tasks).
 */
public class JobListLoader extends AsyncTask<Void, Void, JobListContent> {

	public interface Listener {
		void onStart();

		void onJobsLoaded(boolean success, ArrayList<JobListContent.JobItemContent> jobList);
	}

	private final String jobId;
	private final Listener listener;
	private final UserProfile profile = UserSession.getCurrentUser();

	public JobListLoader(String jobId, Listener listener) {
		this.jobId = jobId;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	protected JobListContent doInBackground(Void... params) {
		return ServerApi.getAdvanceTasks(profile.getId(), profile.getToken(), jobId);
	}

	@Override
	protected void onPostExecute(JobListContent result) {
		if (listener != null) {
			boolean success = CommonUtils.checkResponseSuccess(result, null, false);
			listener.onJobsLoaded(success, success ? result.getData() : null);
		}
	}
}
