/*
 * Shows approval templates as a list of categories and, inside each category, the templates it
 * holds, with a search overlay that filters every template by name or category. On create it
 * requests the template list at once and starts a background task that loads approver settings.
 * When that task succeeds it stores the approvers and application id and requests the template
 * list again. Each finished request saves the items into ChatDataManager, and refreshCategories
 * rebuilds the grouped collections from there. Both adapters read those shared collections, and
 * currentCategory switches the category list between its two modes.
 */
package com.smart.activity;

import com.smart.request.BaseRequest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.ShenpiConfigItemContent;
import com.smart.content.ShenpiConfigListContent;
import com.smart.content.UserProfile;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BareRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ApplicationTemplateActivity extends GroupsBaseActivity
{
	private ListView categoryList;
	private static final String EMPTY_TEXT = "";
	private static final String EMPTY_TEXT2 = "";
	private TextView titleLeftText;
	private EditText searchEditText;
	private ListView searchResultList;
	private LinearLayout searchClearBtn;
	private LinearLayout searchCancelBtn;
	private RelativeLayout searchTitleLayout;
	private LoadingView loadingView;
	
	/**
	 * Every stored template, copied in refreshCategories; filterItems searches this list, not the
	 * per-category groups.
	 */
	ArrayList<ShenpiConfigItemContent> allItems = new ArrayList<ShenpiConfigItemContent>();
	/**
	 * Rows of the search overlay, rebuilt by each filterItems call and read by
	 * SearchResultAdapter.
	 */
	ArrayList<ShenpiConfigItemContent> filteredItems = new ArrayList<ShenpiConfigItemContent>();
	/**
	 * Templates keyed by category name; getCategoryItems reads it both for row counts and for the
	 * rows of an opened category.
	 */
	HashMap<String, ArrayList<ShenpiConfigItemContent>> groupedItems = new HashMap<String, ArrayList<ShenpiConfigItemContent>>();
	ArrayList<String> categoryNames = new ArrayList<String>();

	/**
	 * While this equals EMPTY_TEXT the list shows category rows; any other value shows that
	 * category's templates. The adapter, the title, the left button and back handling all switch
	 * on it.
	 */
	private String currentCategory = EMPTY_TEXT;

	private CategoryAdapter categoryAdapter = null;
	private SearchResultAdapter searchAdapter = null;
	/**
	 * Caches one row's child views in the row's tag, so a recycled row skips findViewById; both
	 * adapters inflate the same layout and share this holder.
	 */
	class ViewHolder
	{
		RelativeLayout rootLayout;
		TextView nameText;
		TextView categoryText;
	}
	
	/**
	 * Non-null only while a settings load runs; onCreate starts one only when it is null, and
	 * onPostExecute clears it.
	 */
	private LoadSettingsTask loadTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shenpi_catagory_list);
		initViews();
		// The template request runs alongside the settings task, so when settings succeed the
		// templates are fetched a second time.
		loadConfigList();
		if (loadTask == null) {
			loadTask = new LoadSettingsTask();
			loadTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
		}
	}
	public void loadConfigList()
	{
		BareRequest request = new BareRequest();
		request.setListener(new RequestCallback()
		{
			@Override
			public void onStart()
			{
	
			}
			@Override
			public void onComplete(BaseContent content)
			{
				// Hidden on every completion, success or not, which ends the loading state that
				// LoadSettingsTask.onPreExecute began.
				loadingView.setVisibility(View.GONE);
				if (CommonUtils.checkResponseSuccess(content, null, false))
				{
					ShenpiConfigListContent configList = (ShenpiConfigListContent) content;
					// Saved first because refreshCategories reads the items back from
					// ChatDataManager rather than from this response.
					ChatDataManager.getInstance().saveShenpiConfigItems(configList.getData());	
					refreshCategories();
				}
			}
		});
		request.execute2();
	}
	private ArrayList<ShenpiConfigItemContent> getCategoryItems(String catagoryName)
	{
		// An unknown name yields a new empty list that is not put into the map, so counts show 0
		// and callers never get null.
		ArrayList<ShenpiConfigItemContent> items = groupedItems.get(catagoryName);
		if (items == null)
			items = new ArrayList<ShenpiConfigItemContent>();
		return items;
	}
	private void initViews() {
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
        LinearLayout leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        leftBtn.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Inside a category this returns to the category rows; at the top level it closes
				// the screen, matching the back key.
				if (!currentCategory.equals(EMPTY_TEXT))
					selectCategory(EMPTY_TEXT);
				else
					finish();
			}
        });
        titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleLeftText.setText(EMPTY_TEXT);
        LinearLayout rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        rightBtn.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				searchTitleLayout.setVisibility(View.VISIBLE);
				searchResultList.setVisibility(View.VISIBLE);
    			searchEditText.requestFocus();
    			CommonUtils.showKeyboardDelayed(ApplicationTemplateActivity.this, searchEditText);				
    			// An empty filter fills the overlay with every template before the user types.
    			filterItems(EMPTY_TEXT);
			}
        });
			
		searchTitleLayout = (RelativeLayout)findViewById(R.id.search_title);
		searchResultList = (ListView)findViewById(R.id.search_result_list);
		searchAdapter = new SearchResultAdapter();
		searchResultList.setAdapter(searchAdapter);
		// Hides the keyboard on the first touch; returning false leaves scrolling and row clicks
		// to the list.
		searchResultList.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					CommonUtils.hideKeyboard(ApplicationTemplateActivity.this, searchEditText);
				}	
				return false;
			}
		});
		
		searchClearBtn = (LinearLayout)findViewById(R.id.search_title_bar_clear_btn);
		searchClearBtn.setOnClickListener(new OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				searchEditText.setText(EMPTY_TEXT);
				filterItems(EMPTY_TEXT);
			}
		});
		
		searchEditText = (EditText)findViewById(R.id.search_title_bar_search_edit);
		searchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The query is trimmed, so a query of only spaces counts as empty and lists every
				// template.
				filterItems(s.toString().trim());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		searchCancelBtn = (LinearLayout)findViewById(R.id.search_titlebar_cancel_btn);
		searchCancelBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchEditText.setText(EMPTY_TEXT);
				filterItems(EMPTY_TEXT);
				CommonUtils.hideKeyboard(ApplicationTemplateActivity.this, searchEditText);
				searchTitleLayout.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
			}
		});
		
		categoryList = (ListView)findViewById(R.id.catagory_list);
		categoryAdapter = new CategoryAdapter();
		categoryList.setAdapter(categoryAdapter);
		
	}

	private void refreshCategories()
	{
		ArrayList<ShenpiConfigItemContent> allInfo = ChatDataManager.getInstance().getShenpiConfigItems();

		// All four collections are cleared first, so each successful request replaces the data
		// instead of appending duplicates.
		allItems.clear();
		groupedItems.clear();
		categoryNames.clear();
		filteredItems.clear();
		if (allInfo != null)
			allItems.addAll(allInfo);
		ArrayList<ShenpiConfigItemContent> uncategroyItems = new ArrayList<ShenpiConfigItemContent>();
		for  (ShenpiConfigItemContent item : allItems)
		{
			// category id "-1" marks items without a category
			if (!item.getCategory_id().equals("-1")) {
				// Templates with an empty category name and an id other than "-1" join no group,
				// yet stay in allItems and can still be found by search.
				if (!item.getCategory_name().equals("")) {
					ArrayList<ShenpiConfigItemContent> arr = null;
					// The first template seen for a name creates that name's list; later ones
					// append to it.
					if (!groupedItems.containsKey(item.getCategory_name())) {
						arr = new ArrayList<ShenpiConfigItemContent>();
						groupedItems.put(item.getCategory_name(), arr);
					}
					else
						arr = groupedItems.get(item.getCategory_name());
					if (arr != null) {
						arr.add(item);
					}
				}
			}
			else {
				uncategroyItems.add(item);
			}
		}

		// Names come in HashMap iteration order, so category row order is not defined; each group
		// is sorted by the templates' natural order.
		for (String key : groupedItems.keySet())
		{
			categoryNames.add(key);
			Collections.sort(groupedItems.get(key));
		}
		
	    groupedItems.put(EMPTY_TEXT, allItems);
	    categoryNames.add(0, EMPTY_TEXT);
	    if (!uncategroyItems.isEmpty()) {
		    groupedItems.put(EMPTY_TEXT, uncategroyItems);
		    categoryNames.add(EMPTY_TEXT);
	    }
	    
	    
		categoryAdapter.notifyDataSetChanged();
		// An open search re-runs its current query so its results reflect the rebuilt list.
		if (searchResultList.getVisibility() == View.VISIBLE) {
		    filterItems(searchEditText.getText().toString().trim());
		}
	}
	
	
	private void filterItems(String filter)
	{
		filteredItems.clear();		
		if (filter.equals(EMPTY_TEXT)) {
			filteredItems.addAll(allItems);
		}
		else {
			for  (ShenpiConfigItemContent item : allItems)
			{
				// Matching is a case-insensitive substring test on either field; for example, the
				// query "tr" matches a template named "Travel" or one in category "Trips".
				if (item.getCategory_name().toLowerCase().contains(filter.toLowerCase()) || item.getName().toLowerCase().contains(filter.toLowerCase()))
					filteredItems.add(item);
			}
		}

		// SearchResultAdapter reads filteredItems directly, so only a notify is needed.
		searchAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Serves category names as String rows at the top level and templates inside a category;
	 * getCount and getItem switch on currentCategory.
	 */
	public class CategoryAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			if (currentCategory.equals(EMPTY_TEXT)) return categoryNames.size();
			else {
				return getCategoryItems(currentCategory).size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (currentCategory.equals(EMPTY_TEXT)) {
				return categoryNames.get(position);
			}
			else {
				return getCategoryItems(currentCategory).get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// comes back from the tag.
			if (convertView == null) {
				convertView = ApplicationTemplateActivity.this.getLayoutInflater().inflate(R.layout.listarray_shenpi_config_item, null);
				holder = new ViewHolder();
				holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.config_root);
				holder.nameText = (TextView)convertView.findViewById(R.id.config_name);
				holder.categoryText = (TextView)convertView.findViewById(R.id.config_catagory);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Object item = this.getItem(position);
			
			
			// Branches on the row's type, not on the mode: String rows are categories, and
			// clicking one opens it through selectCategory.
			if (item instanceof String)
			{
				final String categoryInfo = (String)item;
				holder.nameText.setVisibility(View.GONE);
				// Label is the name followed by its template count, e.g. a category with four
				// templates shows "Finance (4)".
				holder.categoryText.setText(categoryInfo + " (" + getCategoryItems(categoryInfo).size() + ")");
				holder.rootLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectCategory(categoryInfo);
					}
				});
			}
			else if (item instanceof ShenpiConfigItemContent)
			{
				final ShenpiConfigItemContent config = (ShenpiConfigItemContent)item;
				// The bracketed category prefix appears only at the top level; inside a category
				// it would repeat the title.
				if (currentCategory.equals(EMPTY_TEXT)) {
					holder.nameText.setVisibility(View.VISIBLE);
					String showName = config.getCategory_name();
					if (showName.equals(EMPTY_TEXT))
						showName = EMPTY_TEXT2;
					holder.nameText.setText("[" + showName + "]");
				} else {
					holder.nameText.setVisibility(View.GONE);
				}
				holder.categoryText.setText(config.getName());
				holder.rootLayout.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v) {
						// Templates with flow type "8" or a non-null value open the creation
						// screen with their id, name and value; all others open it by flow type
						// alone.
						if (config.getFlow_type().equals("8") || (config.getValue()  != null)) {
							ActivityNavigator.startCreateApplication(ApplicationTemplateActivity.this, EMPTY_TEXT, config.getId(), config.getName(), config.getValue());
						}
						else {
							ActivityNavigator.startCreateApplication(ApplicationTemplateActivity.this, config.getFlow_type());
						}
					}
					
				});
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Lists filteredItems, always with the category prefix; a click goes to the same creation
	 * screen, chosen by the same flow type and value test.
	 */
	public class SearchResultAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return filteredItems.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = ApplicationTemplateActivity.this.getLayoutInflater().inflate(R.layout.listarray_shenpi_config_item, null);
				holder = new ViewHolder();
				holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.config_root);
				holder.nameText = (TextView)convertView.findViewById(R.id.config_name);
				holder.categoryText = (TextView)convertView.findViewById(R.id.config_catagory);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			Object item = this.getItem(position);
			
			if (item instanceof ShenpiConfigItemContent)
			{
				final ShenpiConfigItemContent config = (ShenpiConfigItemContent)item;
				holder.categoryText.setVisibility(View.VISIBLE);
				String showName = config.getCategory_name();
				if (showName.equals(EMPTY_TEXT))
					showName = EMPTY_TEXT2;
				holder.nameText.setText("[" + showName + "]");
				holder.categoryText.setText(config.getName());
				holder.rootLayout.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v) {
						if (config.getFlow_type().equals("8") || (config.getValue()  != null)) {
							ActivityNavigator.startCreateApplication(ApplicationTemplateActivity.this, EMPTY_TEXT, config.getId(), config.getName(), config.getValue());
						}
						else {
							ActivityNavigator.startCreateApplication(ApplicationTemplateActivity.this, config.getFlow_type());
						}
					}
					
				});

			}
			
			return convertView;
		}
		
	}
	
	private void selectCategory(String name)
	{
		// State is set before the notify so that getCount and getItem already see the new mode;
		// the list then scrolls to its first row.
		currentCategory = name;
		categoryAdapter.notifyDataSetChanged();
		categoryList.setSelection(0);
		if (currentCategory.equals(EMPTY_TEXT))
			titleLeftText.setText(EMPTY_TEXT);
		else
			titleLeftText.setText(currentCategory);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Back first closes an open search, then leaves an open category; only when neither
        // applies does it reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if (searchResultList.getVisibility() == View.VISIBLE)
        	{
                searchEditText.setText(EMPTY_TEXT);
				filterItems(EMPTY_TEXT);
				CommonUtils.hideKeyboard(this, searchEditText);
				searchTitleLayout.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
        		return true;
        	}
        	else if (!currentCategory.equals(EMPTY_TEXT)) {
				selectCategory(EMPTY_TEXT);
	        	return true;
        	}
        }
      return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	    // Result code 53 from a started screen is passed on to this screen's caller, and this
	    // screen closes too.
	    if (resultCode == 53) {
	    	setResult(53);
			finish();

	    }
	}
	
	@Override
	public void onUserChanged(boolean userChanged) {
		
	}
	
	/**
	 * Fetches the approver template settings off the main thread, then updates ChatDataManager and
	 * reloads the template list on the main thread.
	 */
	public class LoadSettingsTask extends AsyncTask<Void, Integer, Void> {
		private SettingApplicationListContent settingData = null;
		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = UserSession.getCurrentUser();
           // With no current user no request is made and settingData stays null for the success
           // check.
           if (user != null ) {
        	    settingData = ServerApi.getApproverTemplate(user.getId(), user.getToken(), user.getCom_info().getId(), "shenpi_custom",EMPTY_TEXT);
	        }
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadTask = null;

            if (CommonUtils.checkResponseSuccess(settingData, ApplicationTemplateActivity.this, false)) {
            	if (settingData.getData() != null && !settingData.getData().isEmpty()) {
            		// The first entry's content must be neither null nor the literal text "null"
            		// before its approver list is read.
            		if (settingData.getData().get(0).getContent() != null && !settingData.getData().get(0).getContent().equals("null")) {
	            		ArrayList<SettingApplicationListContent.ApproverListContent> infoList = settingData.getData().get(0).getData().getData();
	                    ChatDataManager.getInstance().setApprovers(infoList);
            		}
            		// Whenever data is non-empty, the application id is stored and the templates
            		// reloaded, even when the approver step was skipped.
            		ChatDataManager.getInstance().setApplicationId(settingData.getData().get(0).getId());
        			loadConfigList();
            	}
            }
		}
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			// The loading view stays until a template request completes.
			loadingView.setVisibility(View.VISIBLE);
	    }
	}
	
}
