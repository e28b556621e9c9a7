/*
 * Lets the user pick a region in up to two levels, reusing this one activity for each level. At
 * the top level (TYPE_PROVINCE) it reads a bundled JSON list; at lower levels it shows the list
 * passed in through the intent. Tapping an entry with no sub-entries, or any entry at a lower
 * level, sets the result and finishes. Tapping a top-level entry that has sub-entries opens
 * another instance for the sub-list; when a RESULT_OK result with request code 65 comes back, the
 * remembered province is merged into it and this instance finishes too.
 */
package com.smart.activity.crm;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.CityListContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class CrmSelectCityActivity extends GroupsBaseActivity {
	/**
	 * These values tell the levels apart, both in the intent extra and in the click handling; a
	 * missing extra defaults to the top level.
	 */
	public static int TYPE_PROVINCE = 0;
	public static int TYPE_COUNTRY = 1;
	public static int TYPE_CITY = 2;
	private int selectType;
	/**
	 * Set only when a top-level entry with sub-entries other than the overseas one opens a city
	 * list; onActivityResult uses it to fill in the province name.
	 */
	private CityListContent.CityItemContent selectedProvince = null;
	private ArrayList<CityListContent.CityItemContent> cities = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_select_city);
		
		Intent intent = getIntent();
		selectType = intent.getIntExtra("INTENT_SELECT_CITY_TYPE_KEY", TYPE_PROVINCE);
		if(selectType == TYPE_PROVINCE) {
			loadCities();
		} else {
			cities = (ArrayList<CityListContent.CityItemContent>)intent.getSerializableExtra("INTENT_SELECT_CITY_CONTENT_KEY");
		}
		
		// The result defaults to canceled, so leaving through the back button reports no choice
		// unless returnSelection has since replaced it.
		setResult(RESULT_CANCELED);
		
		initViews();
	}
	
	@Override
	public void onUserChanged(boolean available) {
	}
	
	private void initViews() {
		ListView cityList = (ListView)findViewById(R.id.city_list);
		cityList.setAdapter(new CityListAdapter());
		
		LinearLayout backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CrmSelectCityActivity.this.finish();
			}
		});
		TextView backLable = (TextView)findViewById(R.id.groups_titlebar_left_text);
		backLable.setText("返回");
	}
	
	// reads the bundled province/city list from the assets
	private void loadCities() {
		AssetManager am = IKanApplication.appContext.getAssets(); 
		  
		try {   
            // If the asset is missing or fails to parse, the exception is only printed and cities
            // stays null; the adapter then shows an empty list, because getCount treats null as
            // zero.
            CityListContent content = ServerApi.parseContent(CommonUtils.readStreamToString(am.open("china_city.json")), CityListContent.class);
            cities = content.getData();
        } catch (Exception e) {   
            e.printStackTrace();
        } 
	}
	
	/**
	 * Levels that do not apply are passed as empty strings. This call only sets the result; each
	 * caller finishes the activity itself.
	 */
	private void returnSelection(String country, String province, String city) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("INTENT_SELECT_COUNTRY_NAME_KEY", country);
		resultIntent.putExtra("INTENT_SELECT_PROVINCE_NAME_KEY", province);
		resultIntent.putExtra("INTENT_SELECT_CITY_NAME_KEY", city);
		setResult(RESULT_OK, resultIntent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other request code, or a canceled child, leaves this screen open with its current
		// result.
		if(requestCode == 65 && resultCode == RESULT_OK) {
			String city = data.getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
			String country = data.getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
			// Example: the user picks a province that has cities, then a city in the child screen.
			// The child returns an empty country and that city, and this screen returns the same
			// city with its own province name added. After the overseas entry, selectedProvince is
			// null, so the province is empty.
			if(selectedProvince != null) {
				returnSelection(country, selectedProvince.getName(), city);
			} else {
				returnSelection(country, "", city);
			}
			finish();
		}
	}
	
	public class CityListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cities == null ? 0 : cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities == null ? null : cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			
			if (view == null) {
				// The row layout comes from the contact import list; its info line and operation
				// area are hidden for every bind below, so recycled rows never show them.
				view = getLayoutInflater().inflate(R.layout.listarray_crm_import_contact_customer, null);
				holder = new ViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.contact_name);
				holder.infoView = (TextView)view.findViewById(R.id.contact_info);
				holder.rootView = (RelativeLayout)view.findViewById(R.id.contact_root);
				holder.operateRoot = (LinearLayout)view.findViewById(R.id.contact_operate_root);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
		
			final CityListContent.CityItemContent item = (CityListContent.CityItemContent)getItem(position);
			holder.infoView.setVisibility(View.GONE);
			holder.operateRoot.setVisibility(View.GONE);
			holder.nameView.setText(item.getName());
			holder.rootView.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Cleared on every tap so that a province remembered from an earlier tap
					// cannot leak into the merged result.
					selectedProvince = null;
					if(selectType == TYPE_PROVINCE) {
						// A top-level entry with a null or empty sub-list is itself the answer and
						// is returned as the province.
						if(item.getSub() == null || item.getSub().isEmpty()) {
							returnSelection("", item.getName(), "");
							finish();
						} else {
							// the overseas entry lists countries instead of cities
							if(item.getName().equals("海外")) {
								ActivityNavigator.startCrmSelectCity(CrmSelectCityActivity.this, TYPE_COUNTRY, item.getSub());
							} else {
								selectedProvince = item;
								ActivityNavigator.startCrmSelectCity(CrmSelectCityActivity.this, TYPE_CITY, item.getSub());
							}
							
						}
					} else if(selectType == TYPE_CITY) {
						returnSelection("", "", item.getName());
						finish();
					} else if(selectType == TYPE_COUNTRY) {
						returnSelection(item.getName(), "", "");
						finish();
					}					
				}
			});
			return view;
		}
		
		class ViewHolder {
			RelativeLayout rootView;
			LinearLayout operateRoot;

			TextView nameView;
			TextView infoView;
		}
	}
}
