package com.smart.base;

import com.smart.content.BaseContent;
import com.smart.content.ProjectListContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.request.RequestCallback;

import java.util.ArrayList;

/**
 * Loads a list of projects: of one group (an empty or null group id means every group), either
 * the archived ones a page of 20 at a time, or all at once, narrowed to cross-department or
 * favourite projects when asked. The listener gets the projects, or false and an empty list.
 */
public class ProjectListLoader extends BaseRequest {

	public interface Listener {
		void onStart();

		void onResult(boolean success, ArrayList<ProjectListContent.ProjectItemContent> items);
	}

	public static final int PAGE_SIZE = 20;

	private final String groupId;
	private final int page;
	private final boolean archived;
	private final boolean all;
	private final boolean cross;
	private final boolean favorite;

	public ProjectListLoader(String groupId, boolean archived) {
		this(groupId, 1, archived, groupId == null || groupId.equals(""), false, false, null);
	}

	public ProjectListLoader(String groupId, int page, boolean archived, boolean all, boolean cross,
			boolean favorite, Listener listener) {
		this.groupId = groupId == null ? "" : groupId;
		this.page = page;
		this.archived = archived;
		this.all = all;
		this.cross = cross;
		this.favorite = favorite;
		setListener(listener);
	}

	public void setListener(final Listener listener) {
		if (listener == null) {
			setListener((RequestCallback) null);
			return;
		}
		setListener(new RequestCallback() {
			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onComplete(BaseContent result) {
				if (CommonUtils.checkResponseSuccess(result, null, false)
						&& ((ProjectListContent) result).getData() != null) {
					listener.onResult(true, ((ProjectListContent) result).getData());
				} else {
					listener.onResult(false, new ArrayList<ProjectListContent.ProjectItemContent>());
				}
			}
		});
	}

	@Override
	protected BaseContent buildContent() {
		return ServerApi.getProjectList(profile.getId(), profile.getToken(), groupId, page,
				archived ? PAGE_SIZE : 1000, archived, all, cross, favorite);
	}
}
