/*
 * Shows the user's saved app list as a three-column draggable grid. Tapping a cell opens the app
 * or folder, long-press selects a cell, and dropping one item on another merges them into a
 * folder. The `items` list is the working copy: drag and folder handlers first rebuild it from the
 * adapter's order, then edit it, pass it to the adapter, and end in clearSelection, which saves it
 * through ChatDataManager. Reloads replace it from ChatDataManager and discard every cached folder
 * thumbnail, which is keyed by folder id.
 */
package com.smart.activity.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.search.LocalSearch;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.GuideOverlay;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.content.VisitFileGroupListContent;
import com.smart.custom.AppCustomView;
import com.smart.custom.AppFolderPopup;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;

public class AppGridFragment extends BaseFragment
{
	static public final String TAG = AppGridFragment.class.getName();

	private AppGridAdapter adapter;
	/**
	 * The adapter is built on this list; edits are made here first and then handed back to the
	 * adapter and saved.
	 */
	private ArrayList <ApplicationConfigItem> items = new ArrayList <ApplicationConfigItem>();

	private DynamicGridView gridView;
	private AppFolderPopup folderDialog = null;

	/**
	 * Position highlighted by the last long-press; -1 means nothing is selected, which getView and
	 * getSelectedItemRect both check.
	 */
	private int selectedPosition = -1;
	/**
	 * Set together when a drag starts and updated on each move, so the drop handler can tell
	 * whether the item ended somewhere new.
	 */
	private int dragFromPosition, dragToPosition;

	private Drawable selectedBackground;

	private LayoutInflater inflater;
	private LinearLayout rootLayout;
	private TextView titleView;

	private RelativeLayout rightButton;
	private TextView rightText;

	private ImageView tightTipView;
	
	/**
	 * Folder thumbnails keyed by folder id; entries are recycled as they are removed, so the next
	 * bind composes a fresh thumbnail.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	
	@Override
	public void bindData(GroupsBaseActivity activity, Object args, int cmd, TabFragmentAdapter tabAdapter) {
		// The args value is ignored; only the activity, cmd and tab adapter reach bindFragment.
		super.bindFragment(activity, cmd, tabAdapter);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept so addSearchHeader can inflate its header after view creation.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_smart_cover_application, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view)
	{
		rootLayout = (LinearLayout)view;
		gridView = (DynamicGridView)view.findViewById(R.id.application_grid_view);

		titleView = (TextView)view.findViewById(R.id.title_name);
		titleView.setText("应用");

		rightButton = (RelativeLayout)view.findViewById(R.id.right_btn);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Records the tip as shown before hiding it, so updateTightTip keeps it hidden on
				// later views.
				AppSettings.setCustomTipShown(GroupsBaseActivity.currentUser);
				tightTipView.setVisibility(View.INVISIBLE);
				ActivityNavigator.startWebApp(hostActivity, AppConstants.CUSTOM_PAGE_URL, "定制");

			}

		});

		rightText = (TextView)view.findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("定制");

		// The column count of 3 matches ViewHolder, which sizes each cell to a third of the screen
		// width.
		adapter = new AppGridAdapter(getActivity().getApplicationContext(), items, 3);
		gridView.setAdapter(adapter);

		gridView.setOnDropListener(new DynamicGridView.e()
		{
			@Override
			public void a()
			{
				// Only a drag that changed position needs the adapter's order copied back into
				// `items`; both branches end in clearSelection, which saves and drops the
				// highlight. Example: drag starts at 2 and last moves to 5, so 2 != 5 and the list
				// is synced before saving.
				if (dragFromPosition != dragToPosition)
				{
					syncItemsFromAdapter();
					clearSelection();
				}
				else
					clearSelection();

			}
		});

		gridView.setOnSelectedItemBitmapCreationListener(new DynamicGridView.g()
		{
			@Override
			public boolean a(int position)
			{
				// Answers only whether the item at this position is a folder; a null item yields
				// false.
				ApplicationConfigItem item = (ApplicationConfigItem) adapter.getItem(position);
				if (item != null)
				{
					return item.isFolder();
				}

				return false;
			}
			@Override
			public void a(View v, int position, long itemId)
			{
				AppGridAdapter.ViewHolder holder = (AppGridAdapter.ViewHolder)v.getTag();
				selectedBackground = holder.rootLayout.getBackground();

			}

			@Override
			public void b(View v, int position, long itemId)
			{
				AppGridAdapter.ViewHolder holder = (AppGridAdapter.ViewHolder)v.getTag();
				// Hides the delete button on the item view handed to this callback.
				holder.deleteButton.setVisibility(View.INVISIBLE);

			}
		});

		gridView.setOnDragListener(new DynamicGridView.d()
		{
			@Override
			public void a(View source)
			{
				// Folder-drop feedback: the first callback hides the folder background on its view
				// and the second shows it; null views or views without a holder are skipped.
				if (source != null)
				{
					AppGridAdapter.ViewHolder holder = (AppGridAdapter.ViewHolder)source.getTag();
					if (holder != null)
						holder.folderBackground.setVisibility(View.GONE);
				}

			}

			@Override
			public void b(View dest)
			{
				if (dest != null)
				{
					AppGridAdapter.ViewHolder holder = (AppGridAdapter.ViewHolder)dest.getTag();
					if (holder != null)
						holder.folderBackground.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public boolean b(int draggedToPositoon)
			{
				// Accepts every target position.
				return true;
			}

			@Override
			public void a(int draggedItemPosition, int droppedOnItemPosition)
			{
				// The item dropped on becomes, or stays, the folder, and the dragged item goes
				// into it.
				ApplicationConfigItem item1 = (ApplicationConfigItem)adapter.getItem(draggedItemPosition);
				ApplicationConfigItem item2 = (ApplicationConfigItem)adapter.getItem(droppedOnItemPosition);
				addItemToFolder(item2, item1);

			}

			@Override
			public void a(int fromPosition)
			{
				// Starting both at the same value makes a drag that ends where it began count as
				// no move in the drop handler.
				dragFromPosition = dragToPosition = fromPosition;
				Log.d(TAG, "drag started at position " + dragFromPosition);

			}

			@Override
			public void b(int oldPosition, int newPosition)
			{
				// Only the latest position is kept; the drop handler compares it with the start
				// position.
				dragToPosition = newPosition;
				Log.d(TAG, String.format("drag item position changed to %d", dragToPosition));

			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stored before the highlight so getView redraws this cell highlighted; returning
				// true consumes the long-press so the click listener does not also fire.
				selectedPosition = position;
				AppGridAdapter.ViewHolder holder = (AppGridAdapter.ViewHolder)view.getTag();
				if (holder != null)
					holder.rootLayout.setBackgroundColor(0xffe4e6eb);
				gridView.a(position);
				return true;
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				final AppGridAdapter.ViewHolder holder = (AppGridAdapter.ViewHolder)view.getTag();
				// Briefly highlights the tapped cell; the delayed runnable restores a transparent
				// background 500 ms later.
				holder.rootLayout.setBackgroundColor(0xffe4e6eb);

				ApplicationConfigItem appItem = (ApplicationConfigItem)adapter.getItem(position);
				// Folders open in the popup in non-create mode; everything else is opened through
				// ChatDataManager.
				if (appItem.isFolder())
					openFolder(appItem, false);
				else
					ChatDataManager.getInstance().openApplication(hostActivity, appItem);

				view.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						holder.rootLayout.setBackgroundColor(0x00ffffff);
					}

				}, 500);

			}
		});

		tightTipView = (ImageView)view.findViewById(R.id.smart_cover_tight_tip);
		updateTightTip();
	}

	private void updateTightTip()
	{
		// The tip stays visible until the current user has been recorded as having seen it.
		if (AppSettings.isCustomTipShown(UserSession.getCurrentUser()))
			tightTipView.setVisibility(View.INVISIBLE);
		else
			tightTipView.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns whether this fragment consumed the touch. With no selection (zero-width rect) or a
	 * touch inside the selected item's delete button, the touch passes on, unless an open folder
	 * popup consumes it. Any other touch ends the selection, which also saves, and is consumed.
	 * Example: delete button at (600,200)-(660,260) and a touch at (100,900) gives clearSelection
	 * and true.
	 */
	public boolean consumeTouch(MotionEvent event)
	{
		Rect r = getSelectedItemRect();
		if (r.width() == 0 || r.contains((int)event.getRawX(), (int)event.getRawY()))
		{
			if (isFolderOpen())
				return folderDialog.dismissIfTouchOutside(event);

			return false;
		}

		clearSelection();
		return true;
	}

	private void recycleBitmap(String focusId) {
		// Removing before recycling means a later createFolderIcon call redraws rather than
		// returning a recycled bitmap.
		Bitmap bitmap = bitmapCache.remove(focusId);
		if (null != bitmap) {
			bitmap.recycle();
		}
	}
	
	private void recycleAllBitmaps() {
		for (Map.Entry<String, Bitmap> entry : bitmapCache.entrySet()) {
			Bitmap bitmap = entry.getValue();
			if (null != bitmap) {
				bitmap.recycle();
			}
		}
		
		// Cleared after recycling so no recycled bitmap stays reachable by folder id.
		bitmapCache.clear();
	}
	
	/**
	 * The popup is created on first use and then reused; its listener keeps `items`, the thumbnail
	 * cache and the saved list in step with edits made inside a folder. `create` is passed
	 * straight to show.
	 */
	public void openFolder(ApplicationConfigItem folderItem, boolean create)
	{
		if (folderDialog == null)
		{
			folderDialog = new AppFolderPopup(hostActivity, new AppFolderPopup.FolderListener()
			{
				@Override
				public void onAppRemoved(ApplicationConfigItem folder, ApplicationConfigItem item)
				{
					// Syncing first makes the append and removal below act on the grid's current
					// order; the app taken out of the folder lands at the end of the grid.
					syncItemsFromAdapter();
					items.add(item);
					// The folder's contents changed, so its thumbnail must be recomposed.
					recycleBitmap(folder.getFolder_id());
					
					// A folder left empty is removed from the grid and its popup is closed.
					if (folder.getFolder_apps().isEmpty())
					{
						items.remove(folder);
						folderDialog.hide();
					}

					adapter.b(items);
					clearSelection();
				}
				
				@Override
				public void onFolderRenamed(String text)
				{
					clearSelection();
				}

				@Override
				public void onFolderChanged(ApplicationConfigItem folder)
				{
					recycleBitmap(folder.getFolder_id());
					clearSelection();
				}
			});

		}

		folderDialog.show(folderItem, create);
	}

	/**
	 * Feeds the default name given to a newly created folder.
	 */
	private int countFolders()
	{
		int count = 0;
		for (ApplicationConfigItem item : items)
			if (item.isFolder())
				count++;

		return count;
	}

	public void addItemToFolder(ApplicationConfigItem folderItem, ApplicationConfigItem appItem)
	{
		System.out.println("addItemToFolder " + folderItem.getName() + " " + appItem.getName());
		syncItemsFromAdapter();

		// Dropping onto a plain app creates a folder holding the target first and the dragged app
		// second. With no folders it gets the base name; otherwise the count plus one is appended,
		// e.g. two existing folders give the base name followed by 3. A random 10-character id
		// keys its thumbnail.
		if (!folderItem.isFolder())
		{
			ApplicationConfigItem newFolderItem = new ApplicationConfigItem();

			int count = countFolders();
			if (count == 0)
				newFolderItem.setName("新建文件夹");
			else
				newFolderItem.setName("新建文件夹" + (count + 1));

			newFolderItem.setFolder_apps(new ArrayList<ApplicationConfigItem>());

			newFolderItem.getFolder_apps().add(folderItem);
			newFolderItem.getFolder_apps().add(appItem);

			newFolderItem.setFolder_id(CommonUtils.randomAlphanumeric(10));

			// The folder replaces the target at the target's index before the dragged item is
			// removed, so the index found here is still valid when set is called.
			int position = items.indexOf(folderItem);
			items.set(position, newFolderItem);
			
			items.remove(appItem);

			openFolder(newFolderItem, true);
		}
		else
		{
			// An existing folder gets the dragged app appended last, and its cached thumbnail is
			// dropped so the new member shows.
			folderItem.getFolder_apps().add(appItem);
			recycleBitmap(folderItem.getFolder_id());
			
			items.remove(appItem);
			openFolder(folderItem, false);
		}

		// Both branches finish by handing the edited list to the adapter and saving it through
		// clearSelection.
		adapter.b(items);
		clearSelection();
	}

	/**
	 * Screen bounds of the selected item's delete button, or an empty rect when nothing is
	 * selected or its view is not found; consumeTouch reads zero width as no selection.
	 */
	public Rect getSelectedItemRect()
	{
		View view;

		if (selectedPosition != -1 && (view = gridView.b(adapter.getItemId(selectedPosition))) != null)
		{
			AppGridAdapter.ViewHolder holder = (AppGridAdapter.ViewHolder)view.getTag();

			int []loc = new int [2];
			// Screen coordinates are used because consumeTouch compares against the event's raw
			// coordinates.
			holder.deleteButton.getLocationOnScreen(loc);

			return new Rect(loc[0], loc[1], loc[0] + holder.deleteButton.getWidth(), loc[1] + holder.deleteButton.getHeight());
		}
		
		return new Rect(0, 0, 0, 0);
	}

	public void clearSelection()
	{
		// Every edit path ends here, so this save stores the current `items`; resetting to -1 and
		// notifying makes getView draw every cell unhighlighted.
		saveItems();
		gridView.c();
		selectedPosition = -1;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Maps a display name to a screen by exact string match, opening it through ActivityNavigator
	 * or a Router path. Names that match nothing do nothing, as does the message entry; appName
	 * must be non-null.
	 */
	public static void openAppByName(GroupsBaseActivity activity, String appName) {
		if (appName.equals("任务"))
			ActivityNavigator.startTask(activity, 1);
		else if (appName.equals("消息"))
		{
			//do nothing
		}
		else if (appName.equals("同事"))
			Router.getInstance().open("salesteam/list/is_crm");
		else if (appName.equals("项目"))
		{
			Router.getInstance().open("project/alllist/0");
		}
		else if (appName.equals("文件"))
		{
			ActivityNavigator.startUserFile(activity);
		}
		else if (appName.equals("搜索"))
		{
			ActivityNavigator.startSearch(activity, "", "");
		}
		else if (appName.equals("考勤"))
			Router.getInstance().open("kaoqin/list/1");
		else if (appName.equals("公告"))
		{
			Router.getInstance().open("annouce/list");
		}
		else if (appName.equals("申请"))
		{
			Router.getInstance().open("shenpi/list/0");
		}
		else if (appName.equals("日报"))
		{
			Router.getInstance().open("log/list/0");
		}
		else if (appName.equals("执行力"))
		{
			Router.getInstance().open("analysis/list");
		}
		else if (appName.equals("日历"))
		{
			Router.getInstance().open("calendar/detail");
		}
		else if (appName.equals("设置"))
		{
			ActivityNavigator.startHomeMore(activity);
		}
		else if (appName.equals("Dreamix客服"))
		{
			Router.getInstance().open("customservice/list");
		}
		else if (appName.equals("新手教程"))   //open new hand teach
		{
			Router.getInstance().open("noviceguide/list");
		}
		else if(appName.equals("分享"))
		{
			// The share entry picks one of two screens depending on whether the current user's
			// link is empty.
			if(GroupsBaseActivity.currentUser.getTuiguang_link().equals(""))
				ActivityNavigator.startTuiGuang(activity);
			else
			{
				ActivityNavigator.startTuiGuangShare(activity);
			}
		}
		else if(appName.equals("销售团队"))
			Router.getInstance().open("salesteam/list/1");
		else if(appName.equals("客户"))
			Router.getInstance().open("customer/alllist/0");
		else if(appName.equals("工作记录"))
			Router.getInstance().open("workrecord/list/0/0/0");
		else if(appName.equals("销售机会"))
			Router.getInstance().open("opportunity/alllist/0");
		else if(appName.equals("销售目标"))
			Router.getInstance().open("salegoal/list/0");
		else if(appName.equals("拜访演示"))
		{
			// Stamps the stored visit groups with their latest file date before opening, then
			// opens the list only when ChatDataManager has a CRM folder, otherwise shows a toast.
			VisitFileGroupListContent content = ChatDataManager.getInstance().getVisitFileGroups();
			if (null != content)
			{
				content.setLast_modified_stamp(content.getLatelyFileModifyDate(false));
				ChatDataManager.getInstance().setVisitFileGroups(content);
			}
			
			if (null != ChatDataManager.getInstance().getCrmFolder())
				Router.getInstance().open("csp/list");
			else
			{
				CommonUtils.showToast("文件夹不存在", 10);
			}
		}
		else if (appName.equals("邮箱"))
			openMailInbox(activity);
		else if (appName.equals("历史记录"))
			ActivityNavigator.startHistoryFeed(activity, "");
		else if (appName.equals("关于"))
		{
			Router.getInstance().open("set/about");
		}
		else if (appName.equals("更多自定义应用"))
			ActivityNavigator.startCustomAppHint(activity);
		else if (appName.equals("工作板"))
			ActivityNavigator.startWorkTimeCountBoard(activity, -1);
		else if (appName.equals("工作计划"))
			Router.getInstance().open("workplan/list");
	}

	/**
	 * Reads the unread count of the default account's local inbox folder; it stays 0 when there
	 * are no preferences, no default account, or the store throws MessagingException.
	 */
	private int getUnreadInboxCount()
	{
		int unread = 0;
		com.melletix.k9.Preferences mailManager = com.melletix.k9.Preferences.getPreferences(hostActivity);
		if (mailManager != null && mailManager.getDefaultAccount() != null)
		{
			try
			{
				Account account = mailManager.getDefaultAccount();
				unread = account.getLocalStore().getFolder(account.getInboxFolderName()).getUnreadMessageCount();
			}
			catch (MessagingException e)
			{
				e.printStackTrace();
			}
		}

		return unread;
	}

	/**
	 * With a default account, builds a search limited to that account's inbox folder; without one,
	 * opens the provider chooser.
	 */
	private static void openMailInbox(GroupsBaseActivity activity)
	{
		com.melletix.k9.Preferences mailManager = com.melletix.k9.Preferences.getPreferences(activity);
		if (mailManager != null && mailManager.getDefaultAccount() != null)
		{
			Account account = mailManager.getDefaultAccount();

			LocalSearch inbox = new LocalSearch(account.getInboxFolderName());
			inbox.addAllowedFolder(account.getInboxFolderName());
			inbox.addAccountUuid(account.getUuid());

			ActivityNavigator.startMailList(activity, inbox, false);
		}
		else
			ActivityNavigator.startMailChooseProvider(activity);
	}

	/**
	 * Rebuilds `items` in the adapter's current order, so later edits act on the order shown in
	 * the grid.
	 */
	private void syncItemsFromAdapter()
	{
		items.clear();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			ApplicationConfigItem item = (ApplicationConfigItem)adapter.getItem(i);
			items.add(item);
		}
	}

	private void saveItems()
	{
		ChatDataManager.getInstance().setAlwaysAppList(items);
	}

	private void loadItems()
	{
		// Replaces the working copy from ChatDataManager; both callers then recycle thumbnails and
		// pass the list to the adapter.
		items.clear();
		items.addAll(ChatDataManager.getInstance().getAlwaysAppList());
	}
	
	/**
	 * Ids 10 and 11 only refresh the cells; id 20 reloads the list, drops all thumbnails and
	 * passes the list to the adapter.
	 */
	public void onDataEvent(int id, Object obj) {
		if (id == 10)
			adapter.notifyDataSetChanged();
		else if (id == 11)
			adapter.notifyDataSetChanged();
		else if (id == 20) {
			loadItems();
			recycleAllBitmaps();
			adapter.b(items);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
	public void onQueryChanged(String query)
	{
		// One query value makes the background transparent; any other value gives near-opaque
		// white with alpha 0xf2.
		if (query.equals("星空"))
		{
			rootLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			rootLayout.setBackgroundColor(0xf2ffffff);
		}
	}

	class AppGridAdapter extends org.askerov.dynamicgrid.b_2
	{

		/**
		 * Caches one cell's child views and is stored as the cell's tag, which the fragment's grid
		 * listeners read back through getTag.
		 */
		public class ViewHolder
		{
			private RelativeLayout rootLayout;
			private RelativeLayout deleteButton;
			private AppCustomView titleView; 
			private ImageView iconView;
			private RelativeLayout folderBackground;
			private TextView unreadBadge;
			private ViewHolder(View view)
			{
				titleView = (AppCustomView)view.findViewById(R.id.item_title);
				iconView = (ImageView)view.findViewById(R.id.item_img);
				rootLayout = (RelativeLayout)view.findViewById(R.id.item_root);
				deleteButton = (RelativeLayout)view.findViewById(R.id.item_delete_btn);
				folderBackground =  (RelativeLayout)view.findViewById(R.id.folder_bg);
				unreadBadge = (TextView)view.findViewById(R.id.notification_count);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rootLayout.getLayoutParams();
				// Cell height is one third of the width returned for a 0 dp margin, so three
				// columns give roughly square cells.
				lp.height = (int)(CommonUtils.getScreenWidthMinusDp(hostActivity, 0) / 3.0f);
				rootLayout.setLayoutParams(lp);
			}

			/**
			 * Returns the cached thumbnail for the folder id, or composes one: a white 100x100
			 * canvas, the folder background scaled over it, then up to the first four member icons
			 * in a 2x2 layout. A folder with no apps gives null. After an OutOfMemoryError the
			 * result may be partly drawn or null. Only non-empty folder ids are cached.
			 */
			Bitmap createFolderIcon(ApplicationConfigItem item)
			{
				Bitmap bitmap = bitmapCache.get(item.getFolder_id());
				if (null == bitmap) {
					ArrayList<ApplicationConfigItem> items = item.getFolder_apps();
					if (items == null || items.size() == 0)
						return null;
					
					try {
						bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();

						canvas.drawARGB(255, 255, 255, 255);
						
						Bitmap folderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_app_folder);
						if (null != folderBitmap) {
							canvas.drawBitmap(folderBitmap, 
											  new Rect(0, 0, folderBitmap.getWidth(), folderBitmap.getHeight()), 
											  new Rect(0, 0, 100, 100), paint);
							
							folderBitmap.recycle();
						}

						// once an icon came from the shared cache, later icons are no longer recycled
						boolean getFromChache = false;
						for (int i = 0; i < items.size() && i < 4; i++) 
						{
							ApplicationConfigItem subItem = items.get(i);
							Bitmap subItemIcon = null;
							
							// An empty icon URL uses the built-in icon for the name; otherwise the
							// cached bitmap is used. When neither yields a bitmap, the default
							// web-app icon is decoded.
							if (subItem.getIcon_url().equals("")) {
								subItemIcon = BitmapFactory.decodeResource(getResources(), AppConstants.getTabIcon(subItem.getName()));
							}
							else {
								subItemIcon = hostActivity.resourceHolder.getCachedBitmap(subItem.getIcon_url());
								if (null != subItemIcon) {
									getFromChache = true;
								}
							}
							
							if (null == subItemIcon) {
								subItemIcon = BitmapFactory.decodeResource(IKanApplication.appContext.getResources(), R.drawable.ic_default_web_app);
							}
							
							if (null != subItemIcon) {
								// Tile i sits at row i/2, column i%2, 35 px square, offset 10 px
								// in the first row or column and 55 px in the second. Example: i=3
								// gives row 1 and column 1, so left = 50+5 = 55, top = 55, and dst
								// is (55,55)-(90,90).
								int row = i / 2;
								int col = i % 2;
								
								Rect src = new Rect(0, 0, subItemIcon.getWidth(), subItemIcon.getHeight());
								
								int left = col * 50 + (col == 0 ? 10 : 5);
								int top = row * 50 + (row == 0 ? 10 : 5);
								Rect dst = new Rect(left, top, left + 35, top + 35);
								
								canvas.drawBitmap(subItemIcon, src, dst, paint);
								
								if (!getFromChache) {
									subItemIcon.recycle();
								}
								
							}
						}

					}
					catch (OutOfMemoryError error) {
						error.printStackTrace();
					}
					
					if (!item.getFolder_id().equals("") && null != bitmap)
						bitmapCache.put(item.getFolder_id(), bitmap);
				}
				
				return bitmap;
			}

			/**
			 * Resets background, folder highlight, icon and badge on every call, because getView
			 * reuses the same cell view for different positions.
			 */
			void bind(final ApplicationConfigItem item)
			{
				AppConstants.getThemeStyle(UserSession.getThemeName());
				
				deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Removal asks for confirmation first. Confirming removes this item from
						// `items`, hands the list to the adapter and saves through clearSelection;
						// cancelling does nothing.
						DialogUtils2.createTitledDialog(hostActivity,
								"确定将" + item.getName() + "移出首页?").setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								items.remove(item);
								adapter.b(items);
								
								clearSelection();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{}

						}).create().show();
					}
				});

				rootLayout.setBackgroundColor(0x00ffffff);
				folderBackground.setVisibility(View.GONE);
				titleView.setContent(item.getName(), 70);

				if (item.isFolder())
					iconView.setImageBitmap(createFolderIcon(item));
				else if (item.getIcon_url().equals(""))
					iconView.setImageResource(AppConstants.getTabIcon(item.getName()));
				else {
					ImageLoader.getInstance().displayImage(
							item.getIcon_url(), 
							iconView, 
							DefaultBitmaps.getAvatarNull(), 
							hostActivity.resourceHolder);
				}

				int unreadCount = item.getAppUnReadCount();
				// The badge shows the count, displayed as 99 for anything above 99, e.g. 150 shows
				// 99. It is hidden for zero or negative counts.
				if(unreadCount > 0)
				{
					unreadBadge.setVisibility(View.VISIBLE);
					if(unreadCount > 99)
						unreadBadge.setText("99");
					else
						unreadBadge.setText((unreadCount) + "");
				}
				else
					unreadBadge.setVisibility(View.INVISIBLE);
			}
		}

		public AppGridAdapter(Context context, List <?> items, int columnCount)
		{
			super(context, items, columnCount);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			AppGridAdapter.ViewHolder holder;

			// A holder is created and attached only when a new cell is inflated; reused cells take
			// theirs from the tag.
			if (convertView == null)
			{
				LayoutInflater layoutInflater = LayoutInflater.from(e());
				convertView = layoutInflater.inflate(R.layout.item_grid, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (AppGridAdapter.ViewHolder)convertView.getTag();
			}

			holder.bind((ApplicationConfigItem)getItem(position));

			// Applied after bind, because bind resets the background to transparent.
			if (position == selectedPosition)
				holder.rootLayout.setBackgroundColor(0xffe4e6eb);
			else
				holder.rootLayout.setBackgroundColor(0x00ffffff);

			return convertView;
		}
	}

	/**
	 * Hides the folder popup if it is showing and reports whether it did.
	 */
	public boolean dismissFolder() {
		if (folderDialog != null && folderDialog.isShowing())
		{
			folderDialog.hide();
			return true;
		}
		
		return false;
	}
	
	public boolean isFolderOpen() {
		return folderDialog != null && folderDialog.isShowing();
	}
		
	/**
	 * True only when the grid is empty or its first row sits flush at the top, no folder popup is
	 * open, and the grid's b() check returns false.
	 */
	public boolean isAtTop()
	{
		if (gridView.getChildCount() == 0 ||
			(gridView.getFirstVisiblePosition() == 0 && 
			 gridView.getChildAt(0).getTop() == 0))

			return !isFolderOpen() && !gridView.b();
		
		return false;
	}

	@Override
	public void setEditMode(boolean edit) {
		// Leaving edit mode shows the guide overlay and reloads the list, discarding all
		// thumbnails; entering edit mode changes nothing here.
		if(!edit){
			GuideOverlay.showCoverApplicationGuide(hostActivity, AppGridFragment.this, null);
			loadItems();
			recycleAllBitmaps();
			adapter.b(items);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Relies on the inflater saved in onCreateView, so it works only after the view is created;
	 * tapping the header opens search with empty arguments.
	 */
	private void addSearchHeader() {
		View header = inflater.inflate(R.layout.search_layout_no_cancle_btn, null);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.startSearch(hostActivity, "", "");
			}
		});
		
		gridView.a(header);
	}

	private void handleDragEvent(View handle, View dragListener)
	{
	}
}
