/*
 * Shows the CRM companies in sorted order with an A–Z side bar for jumping by first character, and
 * a search mode that filters the same companies by title. onCreate reads a flag, fills
 * allCompanies once from ChatDataManager, then builds both lists, so the data is in place before
 * any adapter is attached. One adapter class serves both lists: one instance wraps allCompanies,
 * the other wraps searchResults, which filterCompanies rebuilds in place. The title-bar search
 * button enters search mode; the cancel button and the back key leave it. Tapping any row in
 * either list returns that company's id and title with RESULT_OK and closes the screen.
 */
package com.smart.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.CrmCompanyListContent;
import com.smart.custom.AzSideBar;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;

public class CrmSearchCompanyActivity extends GroupsBaseActivity {	
	private LinearLayout cancelButton;
	private LinearLayout clearButton;
	private EditText searchEdit;
	private RelativeLayout searchTitleBar;
	private ListView searchResultList;
	private ListView companyList;
	private AzSideBar sideBar;
	
	/**
	 * Filled once in restoreConnection and never changed afterwards; it is both the source for
	 * filtering and the backing list of companyAdapter.
	 */
	private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> allCompanies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
	/**
	 * Cleared and refilled by every filterCompanies call; searchAdapter holds this same list
	 * object, so it must be changed in place, never reassigned.
	 */
	private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> searchResults = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
	private CompanyListAdapter companyAdapter = null;
	private CompanyListAdapter searchAdapter = null;
	
	/**
	 * Chooses the data source: true loads only companies that have customers, false loads all CRM
	 * companies.
	 */
	private boolean responsibleOnly = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_search_company);
		
		Intent intent = getIntent();
		// Must be read before restoreConnection, because that call uses it to pick which companies
		// to load; a missing extra means all companies.
		responsibleOnly = intent.getBooleanExtra("INTENT_SEARCH_COMPANY_RESPONSIBLE_KEY", false);
		
		restoreConnection();
		
		// Runs after the data is loaded because nothing notifies companyAdapter later, so the list
		// has to be full when the adapter is attached.
		initViews();
	}
	
	@Override
	public void onUserChanged(boolean available) {
	}
	
	private void restoreConnection() {
		if(responsibleOnly) {
			allCompanies.addAll(ChatDataManager.getInstance().getCrmCompaniesWithCustomers());
		} else {
			allCompanies.addAll(ChatDataManager.getInstance().getCrmCompanies());
		}
		
		// The item class serves as its own comparator. Sorting happens once, before the adapters
		// exist, so the main list, the side-bar jump in setLabel and the unfiltered search results
		// all share this order.
		Collections.sort(allCompanies, new CrmCompanyListContent.CrmCompanyItemContent());
	}
	
	private void initViews() {
		LinearLayout backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CrmSearchCompanyActivity.this.finish();
			}
		});
		TextView backLable = (TextView)findViewById(R.id.groups_titlebar_left_text);
		backLable.setText("公司");
		
		LinearLayout searchButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The listeners set up here use searchTitleBar, searchResultList, sideBar and
				// searchEdit, which are assigned further down in initViews; that is fine only
				// because clicks arrive after initViews has returned.
				searchTitleBar.setVisibility(View.VISIBLE);
				searchResultList.setVisibility(View.VISIBLE);
				sideBar.setVisibility(View.GONE);
				
				searchEdit.requestFocus();
				CommonUtils.showKeyboardDelayed(CrmSearchCompanyActivity.this, searchEdit);
				// An empty keyword copies every company, so search mode opens showing the full
				// list until the user types.
				filterCompanies("");
			}
		});
		
		searchTitleBar = (RelativeLayout)findViewById(R.id.search_title);
		searchResultList = (ListView)findViewById(R.id.search_result_list);
		searchAdapter = new CompanyListAdapter(searchResults);
		searchResultList.setAdapter(searchAdapter);
		searchResultList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the initial touch-down hides the keyboard, so it is not asked to hide again
				// on every move event of a scroll.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					CommonUtils.hideKeyboard(CrmSearchCompanyActivity.this, searchEdit);
				}
				// Returning false leaves the event unconsumed, so the list still scrolls and its
				// rows still receive clicks.
				return false;
			}
		});
		
		clearButton = (LinearLayout)findViewById(R.id.search_title_bar_clear_btn);
		clearButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterCompanies("");
			}
		});
		searchEdit = (EditText)findViewById(R.id.search_title_bar_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is trimmed, so input made only of spaces counts as empty and shows all
				// companies.
				filterCompanies(s.toString().trim());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		cancelButton = (LinearLayout)findViewById(R.id.search_titlebar_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				filterCompanies("");
				CommonUtils.hideKeyboard(CrmSearchCompanyActivity.this, searchEdit);
				
				// Leaving search mode hides the search bar and results again and brings back the
				// side bar; onKeyDown repeats these same steps for the back key.
				searchTitleBar.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
				sideBar.setVisibility(View.VISIBLE);
			}
		});		
		
		companyList = (ListView)findViewById(R.id.company_list);
		companyAdapter = new CompanyListAdapter(allCompanies);
		companyList.setAdapter(companyAdapter);
		
		sideBar = (AzSideBar) findViewById(R.id.contact_sidebar);
        // The side bar reports the letter under the finger, and setLabel scrolls the main list to
        // the matching company.
        sideBar.setOnTouchingLetterChangedListener(new AzSideBar.LetterChangeListener() {
			@Override
			public void onLetterChanged(String letter) {
				setLabel(letter);
			}
		});
	}
	
	// jumps the company list to the first entry starting with the given letter
	private void setLabel(String letter) {
        // The first match wins, so the sorted order decides which entry is shown. The test is an
        // exact, case-sensitive string match, and when no company matches, the list position stays
        // where it was.
        for (int i = 0; i < allCompanies.size(); i++) {
            if (allCompanies.get(i).getFirst_char().equals(letter)) {
                companyList.setSelection(i);
                break;
            }
        }
    }
	
	private void filterCompanies(String keyword) {
		searchResults.clear();
		// Example: for keyword "tech", a company titled "Smart Technology" matches, because both
		// strings are lower-cased before the substring test.
		if(keyword.equals("")) {
			searchResults.addAll(allCompanies);
		} else {
			for(CrmCompanyListContent.CrmCompanyItemContent city : allCompanies) {
				if(city.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
					searchResults.add(city);
				}
			}
		}
		// The adapter reads searchResults directly, so without this call the ListView would keep
		// showing the previous result set.
		searchAdapter.notifyDataSetChanged();
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While search mode is open, the back key closes it rather than the whole screen;
		// otherwise normal back handling applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && searchResultList.getVisibility() == View.VISIBLE) {
			searchEdit.setText("");
			filterCompanies("");
			CommonUtils.hideKeyboard(CrmSearchCompanyActivity.this, searchEdit);
			
			searchTitleBar.setVisibility(View.GONE);
			searchResultList.setVisibility(View.GONE);
			sideBar.setVisibility(View.VISIBLE);
			
			// Returning true consumes the key, so the activity is not finished.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Lists whichever company list it is given and turns a row tap into this activity's result.
	 */
	public class CompanyListAdapter extends BaseAdapter {
		private ArrayList<CrmCompanyListContent.CrmCompanyItemContent> companies;
		
		CompanyListAdapter(ArrayList<CrmCompanyListContent.CrmCompanyItemContent> cmps) {
			// Keeps a reference to the caller's list rather than a copy, so any change to that
			// list shows up after notifyDataSetChanged.
			companies = cmps;
		}

		@Override
		public int getCount() {
			return companies.size();
		}

		@Override
		public Object getItem(int position) {
			return companies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so row ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			
			// Row views are reused: a new row is inflated once and its child views are cached in a
			// ViewHolder stored as the view's tag, so recycled rows skip the findViewById lookups.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.listarray_crm_search_company, null);
				holder = new ViewHolder();
				holder.root = (RelativeLayout)view.findViewById(R.id.root);
				holder.name = (TextView)view.findViewById(R.id.name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
		
			final CrmCompanyListContent.CrmCompanyItemContent company = (CrmCompanyListContent.CrmCompanyItemContent)getItem(position);
			holder.name.setText(company.getTitle());
			// The listener is set again on every bind so that it captures this position's company;
			// a recycled row would otherwise return the company it showed before.
			holder.root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					data.putExtra("INTENT_CRM_COMPANY_ID_KEY", company.getId());
					data.putExtra("INTENT_CRM_COMPANY_NAME_KEY", company.getTitle());
					CrmSearchCompanyActivity.this.setResult(RESULT_OK, data);
					
					CrmSearchCompanyActivity.this.finish();
				}
			});
			return view;
		}
		
		class ViewHolder {
			RelativeLayout root;
			TextView name;
		}
	}
}
