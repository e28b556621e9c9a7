/*
 * Shows a group's six leaderboard slots: the highest and lowest completion count, score and
 * progress, each with an avatar, a name and a value. The host gives the group through bindData.
 * onResume loads the current user, and when this tab is the selected one it calls
 * setEditMode(false), which starts at most one LoadTopTask at a time. That task fetches the top
 * list on BaseRequest.executor, stores its data in topData and calls bindTopData. bindTopData
 * fills every slot from topData plus member records held by ChatDataManager. Tapping a filled
 * avatar passes all user ids tied for that slot to showUsers.
 */
package com.smart.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.AnalyseTopList;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.custom.AppraiseUserDialog;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LoadingView;
import com.smart.service.ChatDataManager;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class AppraiseTopFragment extends BaseFragment
{

	private LayoutInflater inflater = null;
	/**
	 * Refreshed from UserSession on every resume. LoadTopTask reads its id and token on the
	 * background thread, so onResume must run before a load starts.
	 */
	private UserProfile userProfile = null;
	/**
	 * Name and value labels for the six slots: the prefix names the metric and Max or Min names
	 * the top or bottom slot.
	 */
	private TextView completeMaxName;
	private TextView completeMaxNum;
	private TextView completeMinName;
	private TextView completeMinNum;
	private TextView scoreMaxName;
	private TextView scoreMaxNum;
	private TextView scoreMinName;
	private TextView scoreMinNum;
	private TextView improveMaxName;
	private TextView improveMaxNum;
	private TextView improveMinName;
	private TextView improveMinNum;

	/**
	 * Made visible when LoadTopTask starts and hidden again when it finishes.
	 */
	private LoadingView loadingView;
	/**
	 * Holds all six slots. It is invisible from initViews until LoadTopTask finishes or
	 * bindTopData runs with data.
	 */
	private LinearLayout topRoot;
	private CircleAvatar completeMaxAvatar;
	private CircleAvatar completeMinAvatar;
	private CircleAvatar scoreMaxAvatar;
	private CircleAvatar scoreMinAvatar;
	private CircleAvatar improveMaxAvatar;
	private CircleAvatar improveMinAvatar;

	/**
	 * Set by bindData. Its group id keys both the server request and every member lookup.
	 */
	private GroupInfoContent.GroupInfo groupInfo = null;
	/**
	 * Null until a load succeeds with data. While it is null, setEditMode may start a load and
	 * bindTopData does nothing.
	 */
	private AnalyseTopList.AnalyseTopWrapper topData = null;

	/**
	 * Non-null only while a load is in flight, which keeps setEditMode from starting a second one.
	 */
	private LoadTopTask loadTask = null;

	@Override
	public void bindData(GroupsBaseActivity activity, Object data, int position,
			TabFragmentAdapter tabFragmentAdapter)
	{
		super.bindFragment(activity, position, tabFragmentAdapter);
		// The data object must be a GroupInfo, or this cast throws ClassCastException.
		groupInfo = (GroupInfo) data;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		userProfile = UserSession.getCurrentUser();
		// Only when the host's selected index equals this tab's position does the tab reset that
		// index and request its data; other tabs skip this.
		if (hostActivity.getSelectedIndex() == position)
		{
			hostActivity.resetSelectedIndex();
			setEditMode(false);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.page_group_appraise_focus,
				container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void setEditMode(boolean editMode)
	{
		// Binding first redraws any data already held, so returning to the tab shows it without a
		// new request.
		bindTopData();
		// A load starts only outside edit mode, with none running and nothing loaded yet, so a
		// successful fetch happens once per instance. After a failed or empty response, topData
		// stays null and the next call retries.
		if (!editMode && loadTask==null && topData == null)
		{
			loadTask = new LoadTopTask();
			loadTask.executeOnExecutor(BaseRequest.executor);
		}
	}

	/**
	 * Looks up the slot views, the loading view and the container from the inflated page. This
	 * must run before bindTopData or either task callback touches them.
	 */
	private void initViews(View container)
	{
		completeMaxAvatar = (CircleAvatar) container
				.findViewById(R.id.complete_max_avatar);
		completeMaxName = (TextView) container
				.findViewById(R.id.complete_max_name);
		completeMaxNum = (TextView) container
				.findViewById(R.id.complete_max_num);

		completeMinAvatar = (CircleAvatar) container
				.findViewById(R.id.complete_min_avatar);
		completeMinName = (TextView) container
				.findViewById(R.id.complete_min_name);
		completeMinNum = (TextView) container
				.findViewById(R.id.complete_min_num);

		scoreMaxAvatar = (CircleAvatar) container
				.findViewById(R.id.score_max_avatar);
		scoreMaxName = (TextView) container.findViewById(R.id.score_max_name);
		scoreMaxNum = (TextView) container.findViewById(R.id.score_max_num);

		scoreMinAvatar = (CircleAvatar) container
				.findViewById(R.id.score_min_avatar);
		scoreMinName = (TextView) container.findViewById(R.id.score_min_name);
		scoreMinNum = (TextView) container.findViewById(R.id.score_min_num);

		improveMaxAvatar = (CircleAvatar) container
				.findViewById(R.id.improve_max_avatar);
		improveMaxName = (TextView) container
				.findViewById(R.id.improve_max_name);
		improveMaxNum = (TextView) container.findViewById(R.id.improve_max_num);

		improveMinAvatar = (CircleAvatar) container
				.findViewById(R.id.improve_min_avatar);
		improveMinName = (TextView) container
				.findViewById(R.id.improve_min_name);
		improveMinNum = (TextView) container.findViewById(R.id.improve_min_num);
		loadingView = (LoadingView) container.findViewById(R.id.wait_loading);
		topRoot = (LinearLayout) container.findViewById(R.id.top_root);
		topRoot.setVisibility(View.INVISIBLE);
	}

	/**
	 * With exactly one id, this opens the single-user appraisal screen for it. Otherwise it shows
	 * a dialog listing all tied ids together with their shared value string.
	 */
	public void showUsers(ArrayList<String> uids, String showNum)
	{
		if (uids.size() == 1)
		{
			ActivityNavigator.startGroupOneUserAppraise(hostActivity, uids.get(0),
					groupInfo.getGroup_id());
		}
		else
		{
			new AppraiseUserDialog(hostActivity, groupInfo.getGroup_id(), showNum,
					uids).show();
		}
	}

	/**
	 * Does nothing while topData is null. Every slot follows one pattern: the first tied uid
	 * supplies the avatar and nickname, the tie count is added to the nickname when more than one
	 * user shares the value, and the value string fills the number label. If the slot's entry or
	 * uid list is null or empty, its three views are hidden. If the first uid is not found among
	 * the group's members, the slot's views keep what they showed before.
	 */
	public void bindTopData()
	{
		if (topData != null)
		{
			// Shown here too, because setEditMode also calls this method directly when topData is
			// already held.
			topRoot.setVisibility(View.VISIBLE);
			// 完成总次数最高
			if (topData.getTop_complete_count() != null
					&& topData.getTop_complete_count().getUids() != null
					&& !topData.getTop_complete_count().getUids().isEmpty())
			{
				// Only the first of several tied users is looked up, since a single avatar and
				// name represent the whole slot.
				GroupUser user = ChatDataManager.getInstance().getGroupUser(
						groupInfo.getGroup_id(),
						topData.getTop_complete_count().getUids().get(0));
				if (user != null)
				{
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							completeMaxAvatar,
							DefaultBitmaps.getTransparent(),
							hostActivity.resourceHolder);
					int counts = topData.getTop_complete_count().getUids()
							.size();
					// Example: with uids [a, b, c] the count is 3, so the label combines a's
					// nickname with 3. With one uid, only the nickname shows.
					if (counts > 1)
					{
						completeMaxName.setText(user.getNickname() + ""
								+ counts + "");
					}
					else
					{
						completeMaxName.setText(user.getNickname());
					}
					// The listener reads topData when tapped, not when bound, so it follows the
					// latest loaded data.
					completeMaxAvatar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showUsers(topData.getTop_complete_count().getUids(),
									topData.getTop_complete_count()
											.getComplete_count());
						}
					});
					completeMaxNum.setText(topData.getTop_complete_count()
							.getComplete_count());
				}
			}
			else
			{
				// INVISIBLE rather than GONE, so the empty slot still keeps its space in the
				// layout.
				completeMaxAvatar.setVisibility(View.INVISIBLE);
				completeMaxName.setVisibility(View.INVISIBLE);
				completeMaxNum.setVisibility(View.INVISIBLE);
			}

			// 完成总次数最低
			if (topData.getDown_complete_count() != null
					&& topData.getDown_complete_count().getUids() != null
					&& !topData.getDown_complete_count().getUids().isEmpty())
			{
				GroupUser user = ChatDataManager.getInstance().getGroupUser(
						groupInfo.getGroup_id(),
						topData.getDown_complete_count().getUids().get(0));
				if (user != null)
				{
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							completeMinAvatar,
							DefaultBitmaps.getTransparent(),
							hostActivity.resourceHolder);
					int counts = topData.getDown_complete_count().getUids()
							.size();
					if (counts > 1)
					{
						completeMinName.setText(user.getNickname() + ""
								+ counts + "");
					}
					else
					{
						completeMinName.setText(user.getNickname());
					}
					completeMinAvatar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showUsers(
									topData.getDown_complete_count().getUids(),
									topData.getDown_complete_count()
											.getComplete_count());
						}
					});
					completeMinNum.setText(topData.getDown_complete_count()
							.getComplete_count());
				}
			}
			else
			{
				completeMinAvatar.setVisibility(View.INVISIBLE);
				completeMinName.setVisibility(View.INVISIBLE);
				completeMinNum.setVisibility(View.INVISIBLE);
			}

			// 评分最高
			if (topData.getTop_score() != null
					&& topData.getTop_score().getUids() != null
					&& !topData.getTop_score().getUids().isEmpty())
			{
				GroupUser user = ChatDataManager.getInstance().getGroupUser(
						groupInfo.getGroup_id(),
						topData.getTop_score().getUids().get(0));
				if (user != null)
				{
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							scoreMaxAvatar, DefaultBitmaps.getTransparent(),
							hostActivity.resourceHolder);
					int counts = topData.getTop_score().getUids().size();
					if (counts > 1)
					{
						scoreMaxName.setText(user.getNickname() + "" + counts
								+ "");
					}
					else
					{
						scoreMaxName.setText(user.getNickname());
					}
					scoreMaxAvatar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showUsers(topData.getTop_score().getUids(),
									topData.getTop_score().getScore());
						}
					});
					scoreMaxNum.setText(topData.getTop_score().getScore());
				}
			}
			else
			{
				scoreMaxAvatar.setVisibility(View.INVISIBLE);
				scoreMaxName.setVisibility(View.INVISIBLE);
				scoreMaxNum.setVisibility(View.INVISIBLE);
			}

			// Lowest score, built the same way as the slots above.
			if (topData.getDown_score() != null
					&& topData.getDown_score().getUids() != null
					&& !topData.getDown_score().getUids().isEmpty())
			{
				GroupUser user = ChatDataManager.getInstance().getGroupUser(
						groupInfo.getGroup_id(),
						topData.getDown_score().getUids().get(0));
				if (user != null)
				{
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							scoreMinAvatar, DefaultBitmaps.getTransparent(),
							hostActivity.resourceHolder);
					int counts = topData.getDown_score().getUids().size();
					if (counts > 1)
					{
						scoreMinName.setText(user.getNickname() + "" + counts
								+ "");
					}
					else
					{
						scoreMinName.setText(user.getNickname());
					}
					scoreMinAvatar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showUsers(topData.getDown_score().getUids(),
									topData.getDown_score().getScore());
						}
					});
					scoreMinNum.setText(topData.getDown_score().getScore());
				}
			}
			else
			{
				scoreMinAvatar.setVisibility(View.INVISIBLE);
				scoreMinName.setVisibility(View.INVISIBLE);
				scoreMinNum.setVisibility(View.INVISIBLE);

			}

			// 进步最多
			if (topData.getTop_progress() != null
					&& topData.getTop_progress().getUids() != null
					&& !topData.getTop_progress().getUids().isEmpty())
			{
				GroupUser user = ChatDataManager.getInstance().getGroupUser(
						groupInfo.getGroup_id(),
						topData.getTop_progress().getUids().get(0));
				if (user != null)
				{
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							improveMaxAvatar, DefaultBitmaps.getTransparent(),
							hostActivity.resourceHolder);
					int counts = topData.getTop_progress().getUids().size();
					if (counts > 1)
					{
						improveMaxName.setText(user.getNickname() + "" + counts
								+ "");
					}
					else
					{
						improveMaxName.setText(user.getNickname());
					}
					improveMaxAvatar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showUsers(topData.getTop_progress().getUids(),
									topData.getTop_progress().getProgress());
						}
					});
					improveMaxNum.setText(topData.getTop_progress()
							.getProgress());
				}
			}
			else
			{
				improveMaxAvatar.setVisibility(View.INVISIBLE);
				improveMaxName.setVisibility(View.INVISIBLE);
				improveMaxNum.setVisibility(View.INVISIBLE);
			}

			// 进步最少
			if (topData.getDown_progress() != null
					&& topData.getDown_progress().getUids() != null
					&& !topData.getDown_progress().getUids().isEmpty())
			{
				GroupUser user = ChatDataManager.getInstance().getGroupUser(
						groupInfo.getGroup_id(),
						topData.getDown_progress().getUids().get(0));
				if (user != null)
				{
					ImageLoader.getInstance().displayImage(user.getAvatar(),
							improveMinAvatar, DefaultBitmaps.getTransparent(),
							hostActivity.resourceHolder);
					int counts = topData.getDown_progress().getUids().size();
					if (counts > 1)
					{
						improveMinName.setText(user.getNickname() + "" + counts
								+ "");
					}
					else
					{
						improveMinName.setText(user.getNickname());
					}

					improveMinAvatar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							showUsers(topData.getDown_progress().getUids(),
									topData.getDown_progress().getProgress());
						}
					});

					improveMinNum.setText(topData.getDown_progress()
							.getProgress());
				}
			}
			else
			{
				improveMinAvatar.setVisibility(View.INVISIBLE);
				improveMinName.setVisibility(View.INVISIBLE);
				improveMinNum.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fetches the group's top list off the main thread. onPreExecute and onPostExecute run on the
	 * main thread and switch between the loading view and the slot container.
	 */
	public class LoadTopTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on the executor thread. result is read only in onPostExecute, after this
			// returns.
			result = ServerApi.getGroupTopList(userProfile.getId(),
					userProfile.getToken(), groupInfo.getGroup_id());
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			loadingView.setVisibility(View.VISIBLE);
			topRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

		AnalyseTopList result;

		@Override
		protected void onPostExecute(Void v)
		{
			// Cleared first, so setEditMode can start a new load after this one, including after a
			// failure.
			loadTask = null;
			loadingView.setVisibility(View.INVISIBLE);
			// The container is shown even when the request fails, leaving the slots as initViews
			// or an earlier bind left them.
			topRoot.setVisibility(View.VISIBLE);

			if (CommonUtils.checkResponseSuccess(result, hostActivity, false))
			{
				// Only a successful response with non-null data replaces topData. Otherwise the
				// old value stays, which is null on the first load.
				if (result.getData() != null)
				{
					topData = result.getData();
					bindTopData();
				}
			}
			super.onPostExecute(v);
		}
	}

}
