/*
 * Lets the user pick one or more options for a form field and returns the chosen ids and titles in
 * the same value object it received. The options come from one of three places: a fetch keyed on
 * the reference extra, a fetch from the option reference's url (or the static options cache for
 * that url), or the field's own option strings. The main list and the search list both use
 * ChooseItemAdapter and share selectedIds, so a choice made in either shows in the other. Field
 * types "7" and "16" and reference-based fields are single-choice: tapping a row returns at once.
 * Other types toggle rows and return on the confirm button.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.IndexedQueryRequest;
import com.smart.request.RangeRequest;
import com.smart.request.RequestCallback;
import com.smart.request.BaseRequest;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.CustomOptionsListContent;
import com.smart.content.CustomOptionsListContent.CustomOptionContent;
import com.smart.content.ExcelAppModuleContent.AppItemReferenceContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.ShenpiCustomValueContent;
import com.smart.custom.LoadingView;
import com.smart.custom.KeyedBaseAdapter;

import java.util.ArrayList;

public class ApplicationChooseItemActivity extends GroupsBaseActivity {

	private RelativeLayout before_search_layout;
	private TextView searchHint;
	private RelativeLayout search_title;
	private LinearLayout search_cancle_btn;
	private EditText search_edit;
	private LinearLayout search_clear_btn;
	private ListView searchResultList;
	private RelativeLayout no_search_result;
	private ChooseItemAdapter searchAdapter;
	/**
	 * Filtered view of allOptions; it is also the list held by searchAdapter, so clearing or
	 * refilling it changes what the search list shows.
	 */
	private ArrayList<CustomOptionContent> searchResult = new ArrayList<CustomOptionsListContent.CustomOptionContent>();
    /**
     * Last text seen by onTextChanged; afterTextChanged reads it to run the filter.
     */
    private CharSequence searchlabel = "";
	
	private LoadingView pb_wait_loading;
	private ListView chooseList;
	private ChooseItemAdapter chooseAdapter;
	/**
	 * Options shown in the main list. It may be replaced by the cached list object on a cache hit,
	 * so the adapter and the confirm handler always read through this field.
	 */
	private ArrayList<CustomOptionContent> allOptions = new ArrayList<CustomOptionContent>();
	private LinearLayout leftbutton;
	private LinearLayout rightbutton;
	private TextView tv_left;
	private TextView tv_right;
	private String title;
	private ShenpiCustomItemContent.OptionRefContent optionRef;
	private ShenpiCustomValueContent valueContent;
	private String url;
	/**
	 * Item ids stored as strings, seeded from the incoming values. A null item id is stored as
	 * "null" because ids are joined with "" before use.
	 */
	private ArrayList<String> selectedIds = new ArrayList<String>();
	/**
	 * Request in flight. onComplete sets it back to null, and onDestroy cancels it so no callback
	 * touches views after the activity is gone.
	 */
	private BaseRequest request = null;
	/**
	 * True when options come from a request or the cache rather than from the field's option
	 * strings. It also turns off the "其他" free-text row for remote lists.
	 */
	private boolean loadFromRemote=false;
	private AppItemReferenceContent referenceContent;
	
	@Override
	public void onUserChanged(boolean status) {

	}

	@Override
	protected void onDestroy() {
		// Cancels the pending load so onComplete cannot run on a destroyed activity's views.
		if(request!=null){
			request.cancel();
			request = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application_choose_item);
		// Without this value object there is nothing to edit or return, so the activity finishes
		// at once (see the else branch).
		valueContent = (ShenpiCustomValueContent) getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
		title = getIntent().getStringExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY");
		referenceContent = (AppItemReferenceContent) getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_REFERENCE_KEY");
		optionRef = (ShenpiCustomItemContent.OptionRefContent) getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_URL_KEY");
		if(valueContent!=null){
			//如果有excel的关联引用
			if(referenceContent != null){
				loadFromRemote=true;
			}else if(valueContent!=null&&optionRef!=null){
				if(optionRef.getUrl()!=null){
					url = optionRef.getUrl();
					loadFromRemote=true;
				}
				
			}else if(valueContent!=null&&valueContent.getOptions()!=null&&!valueContent.getOptions().isEmpty()){
				// Each local option string is both title and id, so the returned values equal the
				// displayed titles.
				for(String str : valueContent.getOptions()){
					CustomOptionContent item = new CustomOptionContent();
					item.setTitle(str);
					item.setItem_id(str);
					allOptions.add(item);
				}
				loadFromRemote=false;
			}
			// Pre-selects what the field already holds, so the multi-select icons show the current
			// choice.
			if(valueContent.getValues()!=null&&!valueContent.getValues().isEmpty()){
				selectedIds.addAll(valueContent.getValues());
			}
			// Runs only after the option source and selectedIds are settled, because it binds the
			// adapter to allOptions and may start the load.
			restoreConnection();
		}else{
			finish();
		}
	}
	private void restoreConnection(){
		pb_wait_loading=(LoadingView) findViewById(R.id.wait_loading);
        //“返回”按钮 

		leftbutton=(LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
		rightbutton=(LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		tv_left=(TextView) findViewById(R.id.groups_titlebar_left_text);
		if(title!=null &&!title.equals("")){
			tv_left.setText(title);
		}else{
			tv_left.setText("返回");
		}
		tv_right=(TextView)findViewById(R.id.groups_titlebar_right_text);
		tv_right.setText("确定");
		// Single-choice types return on row tap, so they have no confirm button.
		if(valueContent.getType().equals("7")||valueContent.getType().equals("16")){
			rightbutton.setVisibility(View.GONE);
		}else{
			rightbutton.setVisibility(View.VISIBLE);
			rightbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Rebuilds values and names from scratch. It walks selectedIds in order
						// and keeps only ids found in allOptions. For example, selectedIds [b, a]
						// with options a, b gives values [b, a], and an id with no matching option
						// is dropped.
						if(valueContent.getValues()==null){
							valueContent.setValues(new ArrayList<String>());
						}
						if(valueContent.getValue_names()==null){
							valueContent.setValue_names(new ArrayList<String>());
						}
						valueContent.getValues().clear();
						valueContent.getValue_names().clear();
						for(String id : selectedIds){
							for(CustomOptionContent option : allOptions){
								if(option.getItem_id()!=null && id!=null ){
									if(option.getItem_id().equals(id)){
										valueContent.getValues().add(id);
										valueContent.getValue_names().add(option.getTitle());
									}
								}
							}
						}
						
						Intent intent = new Intent();
						intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", valueContent);
						ApplicationChooseItemActivity.this.setResult(RESULT_OK, intent);
						ApplicationChooseItemActivity.this.finish();
						
					}
				});
		}
		
		chooseList = (ListView) findViewById(R.id.choose_list);
		chooseAdapter = new ChooseItemAdapter();
		// Binds the list before any load, so a later in-place fill of allOptions only needs
		// setItems to refresh.
		chooseAdapter.setItems(allOptions);
		chooseList.setAdapter(chooseAdapter);
		
		if(loadFromRemote){
			// For reference-based loads url is never assigned, so the cache is not read for them.
			if(referenceContent == null && CreateCustomFlowActivity.optionsCache.get(url)!=null){
				allOptions = CreateCustomFlowActivity.optionsCache.get(url);
				chooseAdapter.setItems(allOptions);
			}else{
				loadOptions(url,1);
				pb_wait_loading.setVisibility(View.VISIBLE);
			}
		}
		
		before_search_layout = (RelativeLayout) findViewById(R.id.before_search_layout);
		searchHint = (TextView) findViewById(R.id.choose_organization_search_hint);
		// These listeners use search_title, search_edit and searchResultList, which are looked up
		// further down. That works only because clicks and text changes happen after this method
		// has finished.
		searchHint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				before_search_layout.setVisibility(View.INVISIBLE);
				search_title.setVisibility(View.VISIBLE);
				// An empty label shows every option in the search list before the user types.
				setLabel("");
				CommonUtils.showKeyboardDelayed(ApplicationChooseItemActivity.this, search_edit);
			}
		});
		
		//初始化搜索标题栏
		search_title = (RelativeLayout) findViewById(R.id.search_title);
		search_cancle_btn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		search_cancle_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//取消搜索
				search_edit.setText("");
				before_search_layout.setVisibility(View.VISIBLE);
				search_title.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
				no_search_result.setVisibility(View.GONE);
				// Refreshes check marks that were toggled in the search list, since both adapters
				// read selectedIds.
				chooseAdapter.notifyDataSetChanged();
				CommonUtils.hideKeyboard(ApplicationChooseItemActivity.this, search_edit);
			}
		});
		search_edit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The search key only hides the keyboard; filtering already happens on each text
				// change.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					CommonUtils.hideKeyboard(ApplicationChooseItemActivity.this,
							search_edit);
					handled = true;
				}
				return handled;
			}
		});
		
		search_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchlabel  = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
                // The filter gets the untrimmed text, so a label of only spaces searches for
                // spaces while the clear button stays hidden.
                if (searchlabel != null) {
    				setLabel(searchlabel.toString());
    				if(searchlabel.toString().trim().equals("")){
    					search_clear_btn.setVisibility(View.INVISIBLE);
    				}else{
    					search_clear_btn.setVisibility(View.VISIBLE);
    				}
    			}else{
        			search_clear_btn.setVisibility(View.INVISIBLE);
    			}
			}
		});
		
		search_clear_btn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		search_clear_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				search_edit.setText("");
			}
		});
		
		
		searchResultList = (ListView) findViewById(R.id.search_result_list);
		no_search_result = (RelativeLayout) findViewById(R.id.no_search_result);
		searchAdapter = new ChooseItemAdapter();
		searchResultList.setAdapter(searchAdapter);
	}

	public void loadOptions(final String url ,final int page_index){
		// A previous request is cancelled but not set to null, so the check below starts a new
		// request only when none was pending.
		if(request!=null){
			request.cancel();
		}
		if(request==null){
			if(referenceContent != null){
				// Reference loads ignore url and page_index and query by the referenced app and
				// its show keys, with the extra reference fields sent as JSON.
				request = new IndexedQueryRequest(referenceContent.getRef_app_id(), referenceContent.getShow_item_key(),JSON.toJSONString(referenceContent.getShow_other_ref()), 100, 1);
			}else{
				request = new RangeRequest(url, page_index, 1000);
			}
			request.setListener(new RequestCallback() {
				
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onComplete(BaseContent arg0) {
					// Cleared first so a later loadOptions call can start a new request even when
					// this response is rejected.
					request = null;
					pb_wait_loading.setVisibility(View.GONE);
					CustomOptionsListContent response = (CustomOptionsListContent) arg0;
					// A failed or empty response leaves the current options in place; the spinner
					// is already hidden.
					if (!CommonUtils.checkResponseSuccess(response, ApplicationChooseItemActivity.this, false)) {
						return;
					}
					if(response.getData()==null){
						return;
					}else{
						// Refills the list in place rather than replacing it, so the adapter and
						// confirm handler keep seeing the same list object.
						allOptions.clear();
						chooseList.setSelection(0);
						allOptions.addAll(response.getData());
						chooseAdapter.setItems(allOptions);
						// Caches the response's own list under url, so a later open of this field
						// skips the request.
						CreateCustomFlowActivity.optionsCache.put(url, response.getData());
					}
				}
				
			});
			request.execute2();
		}
		
	}
	//筛选条件:用于本地搜索数据
	private void setLabel(String searchEditText){
		// Case-insensitive substring match on the title. For example, "ab" matches "Cab" and
		// "ABC", and items with a null title never match.
		if(searchEditText!=null&&!searchEditText.equals("")){
			searchResult.clear();
			for(CustomOptionContent item : allOptions){
				if(item!=null&&item.getTitle()!=null){
					if (item.getTitle().toLowerCase().contains(searchEditText.toLowerCase())) {
						searchResult.add(item);
					}
				}
			}
			
			if(searchResult.isEmpty()){
				// The adapter is not updated here. The search list stays hidden until a later
				// non-empty result calls setItems.
				searchResultList.setVisibility(View.INVISIBLE);
				no_search_result.setVisibility(View.VISIBLE);
			}else{
				searchAdapter.setItems(searchResult);
				searchResultList.setVisibility(View.VISIBLE);
				no_search_result.setVisibility(View.INVISIBLE);
			}
			
		}else{
			// Empty text lists every option, as when search first opens.
			searchResult.clear();
			searchResult.addAll(allOptions);
			searchAdapter.setItems(searchResult);
			searchResultList.setVisibility(View.VISIBLE);
			no_search_result.setVisibility(View.INVISIBLE);
		}
		
	}
	public class ChooseItemAdapter extends KeyedBaseAdapter{
		private ArrayList<CustomOptionContent> items;
		
		public void setItems(ArrayList<CustomOptionContent> items){
			// Stores the caller's list itself, not a copy, so later changes to that list appear
			// after the next notify.
			this.items = items;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items==null?0:items.size();
		}

		@Override
		public Object getItem(int position) {
			// Not guarded for null items; getCount returns 0 in that case, so the list never asks
			// for a position.
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CustomOptionContent option = (CustomOptionContent) getItem(position);
			ViewHolder holder;
			// Reuses the holder stored in the tag. Rows are recycled, so the click listener and
			// icon are set again on every call below.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listarray_application_choose, null);
				holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.item_root);
				holder.titleText = (TextView) convertView.findViewById(R.id.item_text);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.item_select_icon);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder clickHolder = holder;
			if(option!=null){
				holder.titleText.setText(option.getTitle()+"");
				// Single choice: a click returns the result directly
				if(valueContent.getType().equals("7")||valueContent.getType().equals("16")||referenceContent!=null){
					holder.rootLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(valueContent.getValues()==null){
								valueContent.setValues(new ArrayList<String>());
							}
							if(valueContent.getValue_names()==null){
								valueContent.setValue_names(new ArrayList<String>());
							}
							valueContent.getValues().clear();
							valueContent.getValue_names().clear();
							valueContent.setValue("");
							valueContent.setValue_name("");
							// Only local lists offer the free-text row. The two titles differ only
							// in full-width versus ASCII brackets.
							if(!loadFromRemote && (option.getTitle().equals("其他（请填写）")||option.getTitle().equals("其他(请填写)"))){
								showInputDialog();
							}else if(referenceContent != null){
								// For references, the whole value object is replaced by the one
								// carried by the option, not filled with its id and title.
								valueContent = option.getValue();
								Intent intent = new Intent();
								intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY",valueContent);
								ApplicationChooseItemActivity.this.setResult(RESULT_OK, intent);
								ApplicationChooseItemActivity.this.finish();
							}else{
								valueContent.getValues().add(option.getItem_id()+"");
								valueContent.getValue_names().add(option.getTitle()+"");
								Intent intent = new Intent();
								intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", valueContent);
								ApplicationChooseItemActivity.this.setResult(RESULT_OK, intent);
								ApplicationChooseItemActivity.this.finish();
							}
						}
					});
					holder.selectIcon.setVisibility(View.GONE);
				}else{
					holder.rootLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Updates the icon through this row's holder instead of notifying the
							// adapter; the other list catches up on its next refresh.
							if(isSelected(option.getItem_id()+"")){ //删除
								selectedIds.remove(option.getItem_id()+"");
								clickHolder.selectIcon.setImageResource(R.drawable.icon_chat_job_undone_icon_gray);
							}else{ //添加
								selectedIds.add(option.getItem_id()+"");
								clickHolder.selectIcon.setImageResource(R.drawable.ic_select);
							}
							
						}
					});
					// Sets the icon from selectedIds each time, because a recycled row may still
					// show the icon of a different option.
					if(isSelected(option.getItem_id()+"")){
						holder.selectIcon.setImageResource(R.drawable.ic_select);
					}else{
						holder.selectIcon.setImageResource(R.drawable.icon_chat_job_undone_icon_gray);
					}
					holder.selectIcon.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}
		
		public boolean isSelected(String value){
			return selectedIds.contains(value);
		}
		
		public class ViewHolder{
			RelativeLayout rootLayout;
			TextView titleText;
			ImageView selectIcon;
		}
		
		private void showInputDialog() {
			AlertDialog.Builder dialog = DialogUtils2.createTitledDialog(ApplicationChooseItemActivity.this, "请输入");
			View content = DialogUtils2.createTextEntryView(ApplicationChooseItemActivity.this);
			dialog.setView(content);

			final EditText input = (EditText) content.findViewById(R.id.dialog_edit);
			
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Values were cleared by the row click before this dialog opened, so the
					// result holds only this entry. Blank input becomes "其他".
					String inputText = input.getText().toString().trim();
					if ("".equals(inputText)) {
						valueContent.getValues().add("其他");
						valueContent.getValue_names().add("其他");
					}else{
						valueContent.getValues().add(inputText+"");
						valueContent.getValue_names().add(inputText+"");
					}
					CommonUtils.hideKeyboard(ApplicationChooseItemActivity.this, input);
					Intent intent = new Intent();
					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", valueContent);
					ApplicationChooseItemActivity.this.setResult(RESULT_OK, intent);
					ApplicationChooseItemActivity.this.finish(); 
				}
			});
			// Cancel only hides the keyboard. No result is set and the activity stays open.
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CommonUtils.hideKeyboard(ApplicationChooseItemActivity.this, input);
				}
			});
			dialog.show();
			CommonUtils.showKeyboardDelayed(ApplicationChooseItemActivity.this, input);
		}
		
	}

}
