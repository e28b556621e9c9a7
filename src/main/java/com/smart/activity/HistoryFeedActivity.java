package com.smart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.AppSettings;
import com.smart.base.SectionedListAdapter;
import com.smart.base.adapter.HistoryFeedAdapter;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.BaseContent;
import com.smart.content.HistoryFeedListContent;
import com.smart.custom.DropDownMenu;
import com.smart.custom.EmptyListHintView;
import com.smart.custom.LoadMoreFooter;
import com.smart.custom.LoadingView;
import com.smart.custom.UITableView;
import com.smart.request.OptionalRequest;
import com.smart.request.RequestCallback;
import com.smart.request.TypedIdRequest;
import com.smart.service.ChatDataManager;
import com.smart.service.NotificationHelper;

import java.util.ArrayList;

public class HistoryFeedActivity extends GroupsBaseActivity
{
	public static final String ACTION_NOTIFY_HISTORY_FEED = "action.notify.ai.historyfeed";

	private UITableView feedList;
	private HistoryFeedAdapter feedAdapter;
	// 菜单相关
	private DropDownMenu moreMenu;
	private LinearLayout leftButton, rightButton;
	private TextView titleText;
	private LoadingView loadingView;
	private EmptyListHintView emptyHint;
	private LoadMoreFooter loadMoreHelper;
	/**
	 * Holds the page request that is in flight; onComplete sets it back to null.
	 */
	private TypedIdRequest feedRequest = null;
	/**
	 * Never null after onCreate, so the equals and startsWith calls below cannot throw; the empty
	 * string means the general history view.
	 */
	private String feedModule = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_feed);
		Intent intent = getIntent();
		feedModule = intent.getStringExtra("INTENT_FEED_MODULE_KEY");
		// A missing extra becomes the empty string, which selects the general history title and
		// keeps the menu button hidden.
		if (feedModule == null)
			feedModule = "";
		initViews();
		// Pages are numbered from 1, and page 1 is the one that shows the full-screen loading
		// view.
		loadFeeds(1);
	}

	@Override
	public void onUserChanged(boolean isNewUser)
	{
	}

	private void initViews()
	{
		feedList = (UITableView) findViewById(R.id.feed_list);
		feedList.setSectionClass(SectionedListAdapter.Section.class);
		loadMoreHelper = new LoadMoreFooter(this, feedList, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The next page number comes from the number of loaded items and a page size of
				// 20. For example, 40 loaded items give 40 / 20 + 1 = 3. It only works while the
				// server returns pages of exactly 20, the same threshold onComplete uses to decide
				// whether to show this footer.
				int page = feedAdapter.getItemCount() / 20 + 1;
				loadFeeds(page);
			}
		});
		feedAdapter = new HistoryFeedAdapter(this, feedModule);
		feedAdapter.setOnFeedItemClickListener(new HistoryFeedAdapter.OnFeedItemClickListener()
		{
			@Override
			public void onItemClick(HistoryFeedListContent.HistoryFeedItem item)
			{
				// Only items flagged "0" trigger a request, so tapping an already-read item sends
				// nothing.
				if (item.getIs_read().equals("0"))
					markItemRead(item);
			}
		});
		feedList.setAdapter(feedAdapter);
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		// 标题栏
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// The menu button stays hidden until a load completes. In the general history view it is
		// set INVISIBLE instead, which keeps its space, and onComplete never shows it for that
		// view.
		rightButton.setVisibility(View.GONE);
		// This default title stays for any module that no branch matches, and for app modules
		// whose config lookup returns null.
		titleText.setText("动态");
		if (feedModule.equals(""))
		{
			titleText.setText("历史记录");
			rightButton.setVisibility(View.INVISIBLE);
		}
		else if (feedModule.equals("an"))
		{
			titleText.setText("公告动态");
			// Opening a module's feed clears that module's pending notifications in
			// NotificationHelper.
			NotificationHelper.getInstance().clearAnnouncements();
		}
		else if (feedModule.equals("flow"))
		{
			titleText.setText("申请动态");
		}
		else if (feedModule.equals("task"))
		{
			titleText.setText("任务动态");
			NotificationHelper.getInstance().clearTaskNotices();
		}
		else if (feedModule.equals("ai"))
		{
			titleText.setText("公司动态");
		}
		else if (feedModule.equals("workrecord"))
		{
			titleText.setText("工作记录动态");
			NotificationHelper.getInstance().clearWorkRecordFeeds();
		}
		else if (feedModule.equals("workhandover"))
		{
			titleText.setText("工作交接动态");
			NotificationHelper.getInstance().clearWorkHandoverFeeds();
		}
		else if (feedModule.equals("workplan"))
		{
			titleText.setText("工作计划动态");
			NotificationHelper.getInstance().clearWorkPlanFeeds();
		}
		else if (feedModule.equals("customer"))
		{
			titleText.setText("客户动态");
			NotificationHelper.getInstance().clearCustomerFeeds();
		}
		else if (feedModule.equals("dailylog"))
		{
			titleText.setText("日报动态");
			NotificationHelper.getInstance().clearDailyLogFeeds();
		}
		else if (feedModule.equals("salechance"))
		{
			titleText.setText("销售机会动态");
			NotificationHelper.getInstance().clearSaleChanceFeeds();
		}
		else if (feedModule.equals("salestarget"))
		{
			titleText.setText("销售目标动态");
			NotificationHelper.getInstance().clearSaleTargetFeeds();
		}
		else if (feedModule.equals("project"))
		{
			titleText.setText("项目动态");
			NotificationHelper.getInstance().clearProjectFeeds();
		}
		else if (feedModule.startsWith("tableapp"))
		{
			// The prefix is stripped to get the show id, so "tableapp12" looks up "12". When no
			// config is found, neither the title nor the notifications change.
			ApplicationConfigContent.ApplicationConfigItem config = AppSettings.getTableAppByShowId(feedModule.replace("tableapp", ""));
			if (config != null)
			{
				titleText.setText(config.getName() + "动态");
				NotificationHelper.getInstance().removeChatGroup(config.getApp_id());
			}
		}
		else if (feedModule.startsWith("iflow\u2161"))
		{
			ApplicationConfigContent.ApplicationConfigItem config = AppSettings.getIflow2AppByShowId(feedModule.replace("iflow\u2161", ""));
			if (config != null)
			{
				titleText.setText(config.getName() + "动态");
				NotificationHelper.getInstance().removeIflow2Group(config.getApp_id());
			}
		}
		else if (feedModule.startsWith("hybrid"))
		{
			// Hybrid modules are looked up and removed by the whole module string, with no prefix
			// stripped.
			ApplicationConfigContent.ApplicationConfigItem config = AppSettings.getHybridAppByModule(feedModule);
			if (config != null)
			{
				titleText.setText(config.getName() + "动态");
				NotificationHelper.getInstance().removeHybridGroup(feedModule);
			}
		}
		else if (feedModule.startsWith("iflow"))
		{
			ApplicationConfigContent.ApplicationConfigItem config = AppSettings.getIflowAppByShowId(feedModule.replace("iflow", ""));
			if (config != null)
			{
				titleText.setText(config.getName() + "动态");
				NotificationHelper.getInstance().removeIflowGroup(config.getApp_id());
			}
		}
		else if (feedModule.startsWith("iflow\u2161"))
		{
			ApplicationConfigContent.ApplicationConfigItem config = AppSettings.getIflow2AppByShowId(feedModule.replace("iflow\u2161", ""));
			if (config != null)
			{
				titleText.setText(config.getName() + "动态");
				NotificationHelper.getInstance().removeIflow2Group(config.getApp_id());
			}
		}
		else if (feedModule.equals("tuishiben"))
		{
			titleText.setText("系统动态");
			NotificationHelper.getInstance().clearSystemFeeds();
		}
		else if (feedModule.equals(AppConstants.MODULE_SYSTEM_TASK))
		{
			titleText.setText("系统任务");
			// The system-task module clears the same system feeds as "tuishiben".
			NotificationHelper.getInstance().clearSystemFeeds();
		}
		emptyHint = ((EmptyListHintView) findViewById(R.id.empty_hint));
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				restoreConnection();
			}
		});
	}

	private void loadFeeds(final int page)
	{
		if (feedModule.startsWith("iflow\u2161"))
		{
			// The server receives the module with the numeral removed, the same way markAllRead,
			// markItemRead and clearAllMessages send it.
			feedRequest = new TypedIdRequest(CommonUtils.removeRomanNumeralII(feedModule), page);
		}
		else
		{
			feedRequest = new TypedIdRequest(feedModule, page);
		}
		feedRequest.setListener(new RequestCallback()
		{
			@Override
			public void onStart()
			{
				// The first page hides the list and the empty hint behind the full-screen loader,
				// while later pages only show a spinner in the footer.
				if (page == 1)
				{
					feedList.setVisibility(View.INVISIBLE);
					emptyHint.hide();
					loadingView.setVisibility(View.VISIBLE);
				}
				else
					loadMoreHelper.showLoading();
			}

			@Override
			public void onComplete(BaseContent result)
			{
				feedRequest = null;
				loadingView.setVisibility(View.INVISIBLE);
				feedList.setVisibility(View.VISIBLE);
				// The menu appears only after a request finishes, and only for a named module.
				if (!feedModule.equals(""))
					rightButton.setVisibility(View.VISIBLE);// 请求结束后显示菜单
				if (CommonUtils.checkResponseSuccess(result, HistoryFeedActivity.this, false))
				{
					HistoryFeedListContent content = (HistoryFeedListContent) result;
					int len = content.getData().size();
					// The empty hint is shown only when the first page is empty. An empty later
					// page falls to the else branch, appends nothing and hides the footer, because
					// 0 < 20.
					if (len == 0 && page == 1)
					{
						emptyHint.show();
						loadMoreHelper.hideFooter();
					}
					else
					{
						feedAdapter.appendItems(content.getData());
						// A page with fewer than 20 items is taken as the last one, so the footer
						// is hidden and no further page can be requested.
						if (len < 20)
							loadMoreHelper.hideFooter();
						else
							loadMoreHelper.showClickToLoad();
					}
				}
				else
				{
					// When a later page fails, click-to-load comes back so the user can retry.
					// When page 1 fails, the list is shown with no items and no empty hint.
					if (page != 1)
						loadMoreHelper.showClickToLoad();
				}
			}
		});
		feedRequest.execute2();
	}

	/**
	 * 显示更多操作菜单（全部已读、清空消息）
	 */
	public void restoreConnection()
	{
		ArrayList<String> items = new ArrayList<String>();
		items.add("全部标记为已读");
		items.add("清空消息");
		// The menu is created once and reused. The list built above only takes effect the first
		// time.
		if (moreMenu == null)
		{
			moreMenu = new DropDownMenu(HistoryFeedActivity.this, items, new DropDownMenu.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(Object item)
				{
					// The selection is matched by its label, so these strings must stay identical
					// to the ones added to the list above.
					String text = (String) item;
					if (text.equals("全部标记为已读"))
					{
						markAllRead();
					}
					else if (text.equals("清空消息"))
					{
						confirmClearMessages();
					}
				}
			});
		}
		moreMenu.show(rightButton);
	}

	public void markAllRead()
	{
		// Does nothing when no items are loaded.
		if (feedAdapter.getItemCount() == 0)
			return;
		OptionalRequest req = null;
		if (feedModule.startsWith("iflow\u2161"))
			req = new OptionalRequest("", "all", CommonUtils.removeRomanNumeralII(feedModule));
		else
			req = new OptionalRequest("", "all", feedModule);
		req.setListener(new RequestCallback()
		{
			@Override
			public void onStart()
			{
				showSubmitProgress();
			}

			@Override
			public void onComplete(BaseContent result)
			{
				dismissProgress();
				// When the server reports failure, the read flags and read marks are left
				// untouched.
				if (!CommonUtils.checkResponseSuccess(result, HistoryFeedActivity.this, false))
				{
					return;
				}
				// Local read flags and the ChatDataManager read marks keyed by this module prefix
				// are updated only after the server confirms.
				feedAdapter.markAllRead();
				// 各个模块的已读状态同步
				ChatDataManager.getInstance().clearReadMarksByPrefix(feedModule);
			}
		});
		req.execute2();
	}

	public void markItemRead(final HistoryFeedListContent.HistoryFeedItem item)
	{
		// Sends the item's identify id and feed id, with the module normalised the same way as in
		// loadFeeds.
		OptionalRequest req = new OptionalRequest(item.getParams().getIdentify_id(), item.getFeed_id(), feedModule.startsWith("iflow\u2161") ? CommonUtils.removeRomanNumeralII(feedModule) : feedModule);
		req.setListener(new RequestCallback()
		{
			@Override
			public void onStart()
			{
				// The item is shown as read and its read mark is removed in onStart, before the
				// server answers; onComplete only runs the response check.
				item.setIs_read("1");
				feedAdapter.notifyDataSetChanged();
				ChatDataManager.getInstance().removeReadMark(item.getParams().getIdentify_id());
			}

			@Override
			public void onComplete(BaseContent result)
			{
				if (!CommonUtils.checkResponseSuccess(result, HistoryFeedActivity.this, false))
					return;
			}
		});
		req.execute2();
	}

	public void clearAllMessages()
	{
		// Does nothing when the list is already empty.
		if (feedAdapter.getItemCount() == 0)
			return;
		OptionalRequest req = null;
		if (feedModule.startsWith("iflow\u2161"))
			req = new OptionalRequest(CommonUtils.removeRomanNumeralII(feedModule));
		else
			req = new OptionalRequest(feedModule);
		req.setListener(new RequestCallback()
		{
			@Override
			public void onStart()
			{
				showSubmitProgress();
			}

			@Override
			public void onComplete(BaseContent result)
			{
				dismissProgress();
				if (!CommonUtils.checkResponseSuccess(result, HistoryFeedActivity.this, false))
				{
					return;
				}
				// After the server confirms, the screen is reset to its empty state: no items, no
				// footer and the empty hint shown.
				feedAdapter.clearItems();
				loadMoreHelper.hideFooter();
				emptyHint.show();
				// 各个模块的已读状态同步
				ChatDataManager.getInstance().clearReadMarksByPrefix(feedModule);
			}
		});
		req.execute2();
	}

	public void confirmClearMessages()
	{
		// Only the positive button calls clearAllMessages; the negative button just closes the
		// dialog.
		DialogUtils2.createTitledDialog(this, "确定清空所有消息?").setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clearAllMessages();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create().show();
	}
}
