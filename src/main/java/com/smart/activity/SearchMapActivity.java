/*
 * Shows an AMap 2D map with the device location, lists points of interest near that location or
 * near where the camera stops, and lets the user pick one. A search box turns typed text into
 * input tips, and a tapped tip runs a keyword POI search. Four boolean intent extras set the modes
 * that the view setup and map setup branch on. Location fixes, camera stops and tips all start
 * PoiSearch calls, whose results arrive in onPoiSearched; that method filters them by mode,
 * refills pois and selects the first one through selectPoi. The second right title button ends the
 * activity, either opening work-record creation with the selection or returning it as string
 * extras.
 */
package com.smart.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.Router;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own location listener, map location source, camera listener and POI search listener,
 * so every asynchronous result lands in this instance's fields.
 */
public class SearchMapActivity extends GroupsBaseActivity implements AMapLocationListener, AMap.OnCameraChangeListener, LocationSource, PoiSearch.OnPoiSearchListener{
	
	/**
	 * When true, map gestures are off, the POI list gets a header row meaning no location, and
	 * results are kept only within 500 meters of the user's location.
	 */
	private boolean pickMode = false;						//在查询地址的模式
	/**
	 * Like pickMode, adds the header row and shows the user's avatar, but keeps every result
	 * unfiltered and enables gestures only when allowSearch is true.
	 */
	private boolean excelMode = false;
	/**
	 * When true, the confirm button opens work-record creation instead of returning a result to
	 * the caller.
	 */
	private boolean createRecordMode = false;
	/**
	 * Defaults to true; false hides the search button and, in excelMode, also disables map
	 * gestures.
	 */
	private boolean allowSearch = true;
	private AMap aMap;
	private MapView mapView;
	
	private ImageView avatarView;
	private LocationSource.OnLocationChangedListener locationListener;		// 定位监听器
	private LocationManagerProxy locationManager;
	
	/**
	 * Selection marker of the header row; stays null unless pickMode or excelMode, and is visible
	 * exactly when selectedPoi is null.
	 */
	private RelativeLayout selectedRootView = null;
	
	/**
	 * Rows shown by PoiAdapter; null until the first accepted search, then replaced as a whole
	 * list.
	 */
	private List<PoiItem> pois;
	/**
	 * Rows shown by TipAdapter; null empties the tip list.
	 */
	private List<String> tipNames;
	/**
	 * Current selection; null means nothing is chosen, and then the confirm button returns empty
	 * strings.
	 */
	private PoiItem selectedPoi;
	private PoiAdapter poiAdapter;
	private TipAdapter tipAdapter;
	/**
	 * Kept so onPoiSearched can tell keyword results from nearby results by comparing the result's
	 * query with it.
	 */
	private PoiSearch.Query keywordQuery;
	private PoiSearch.Query nearbyQuery;
	
	private ListView tipList;
	private ListView poiList;

	private LinearLayout titleBarLeftBtn;
	private LinearLayout titleBarRightBtn;
	private LinearLayout titleBarRightBtn2;
	private LinearLayout cancelBtn;
	private LinearLayout clearBtn;
	
	private EditText searchEdit;
	private RelativeLayout searchTitleBar;
	
	/**
	 * Latest text seen by onTextChanged, read again in afterTextChanged.
	 */
	private CharSequence searchText = "";
	
	/**
	 * Cleared by selectPoi before it moves the camera, and set back by onCameraChangeFinish.
	 */
	private boolean nearbySearchEnabled = true;
	/**
	 * Reset to zero in activate; location updates are removed once it reaches 2.
	 */
	private int locationUpdateCount = 0;
	/**
	 * Last fix passed to the map; a new fix within 1000 meters of it is ignored.
	 */
	private AMapLocation lastLocation = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        // The extras are read before restoreConnection because the view setup branches on the
        // modes.
        pickMode = getIntent().getBooleanExtra("INTENT_SEARCH_MAP_KEY", false);
        createRecordMode = getIntent().getBooleanExtra("INTENT_CREATE_RECORD_KEY", false);
		allowSearch = getIntent().getBooleanExtra("INTENT_EXCEL_ALLOW_SEARCH_MAP_KEY", true);
        excelMode = getIntent().getBooleanExtra("INTENT_EXCEL_SEARCH_MAP_KEY", false);
        setContentView(R.layout.activity_search_map);
        // Must run before mapView.onCreate, since this is where mapView is assigned.
        restoreConnection();
		mapView.onCreate(savedInstanceState);
		initMap();		
        // Back or the left button leaves this canceled result; only the confirm button replaces it
        // with RESULT_OK.
        setResult(RESULT_CANCELED);
    }
	
	private void restoreConnection(){
		titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleBarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleBarRightBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchTitleBar.setVisibility(View.VISIBLE);
				tipList.setVisibility(View.VISIBLE);
				searchEdit.requestFocus();
				CommonUtils.showKeyboardDelayed(SearchMapActivity.this,searchEdit);
			}
		});
		if (!allowSearch) {
			titleBarRightBtn.setVisibility(View.GONE);
		}
		
		titleBarRightBtn2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);
		titleBarRightBtn2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// In create-record mode no result is set, but the activity still finishes below.
				if (createRecordMode) {
					if( selectedPoi != null ){
						// Coordinates are passed as strings built by concatenating the doubles
						// with an empty string.
						ActivityNavigator.startCrmCreateWorkRecord(SearchMapActivity.this, "", "", selectedPoi.getTitle(), selectedPoi.getLatLonPoint().getLatitude()+"", selectedPoi.getLatLonPoint().getLongitude()+"");
					}else{
						// Without a selection, a fixed route string is opened instead.
						Router.getInstance().open("workrecord/create/0/0");
					}
				}else {
					if( selectedPoi != null ){
						Intent inte = new Intent();
						inte.putExtra("INTENT_LOCATION_LAT_KEY", selectedPoi.getLatLonPoint().getLatitude()+"");
						inte.putExtra("INTENT_LOCATION_LONG_KEY", selectedPoi.getLatLonPoint().getLongitude()+"");
						inte.putExtra("INTENT_LOCATION_NAME_KEY", selectedPoi.getTitle());
						inte.putExtra("INTENT_LOCATION_ADRESS_KEY", selectedPoi.getSnippet());
						setResult(RESULT_OK, inte);
					}else{
						// With no selection the caller still gets RESULT_OK, but all four extras
						// are empty strings.
						Intent inte = new Intent();
						inte.putExtra("INTENT_LOCATION_LAT_KEY", "");
						inte.putExtra("INTENT_LOCATION_LONG_KEY", "");
						inte.putExtra("INTENT_LOCATION_NAME_KEY", "");
						inte.putExtra("INTENT_LOCATION_ADRESS_KEY", "");
						setResult(RESULT_OK, inte);
					}
				}
				
				finish();
			}
		});
		
		mapView = (MapView) findViewById(R.id.map);
		
		avatarView = (ImageView) findViewById(R.id.user_avatar);
		// Pick and excel modes show the user's avatar with a transparent default; other modes show
		// the company logo.
		if( pickMode ||  excelMode)
			ImageLoader.getInstance().displayImage(GroupsBaseActivity.currentUser.getAvatar(), avatarView,DefaultBitmaps.getTransparent(), resourceHolder);
		else
			ImageLoader.getInstance().displayImage(GroupsBaseActivity.currentUser.getCom_info().getCompany_logo(), avatarView,DefaultBitmaps.getCompanyIcon(), resourceHolder);
		
		searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);
		
		tipList = (ListView) findViewById(R.id.search_result_list);
		tipAdapter = new TipAdapter();
		tipList.setAdapter(tipAdapter);
		tipList.setOnItemClickListener(tipAdapter);
		// Hides the keyboard on the first touch of the tip list; returning false lets the list
		// still scroll and handle clicks.
		tipList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					CommonUtils.hideKeyboard(SearchMapActivity.this, searchEdit);
				return false;
			}
		});
		
		poiList = (ListView) findViewById(R.id.search_list);
		if (pickMode || excelMode) {
			// The header takes position 0 of the list, so PoiAdapter.onItemClick shifts positions
			// by one in these modes.
			View header = getLayoutInflater().inflate(R.layout.listarray_location,null);
			((TextView)header.findViewById(R.id.setting_location_detail)).setVisibility(View.GONE);
			((TextView)header.findViewById(R.id.setting_location_name)).setText("无位置信息");
			selectedRootView = (RelativeLayout)header.findViewById(R.id.setting_location_selected_root);
			// selectedPoi is still null during onCreate, so the header marker starts out visible.
			if (selectedPoi == null) {
				selectedRootView.setVisibility(View.VISIBLE);
			}else {
				selectedRootView.setVisibility(View.INVISIBLE);
			}
			poiList.addHeaderView(header);
		}
		poiAdapter = new PoiAdapter();
		poiList.setAdapter(poiAdapter);
		poiList.setOnItemClickListener(poiAdapter);
		
		clearBtn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		clearBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				// An empty keyword is shorter than two characters, so this clears the tips rather
				// than querying.
				updateTips("");
			}
		});
		
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Storing the text here lets afterTextChanged run updateTips once for each edit.
				searchText = s;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateTips(searchText.toString());
			}
		});
		
		cancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				updateTips("");
				CommonUtils.hideKeyboard(SearchMapActivity.this,searchEdit);
				searchTitleBar.setVisibility(View.GONE);
				tipList.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Keywords shorter than two characters clear the tip list instead of querying; for example,
	 * "a" sets tipNames to null, so getCount returns 0.
	 */
	private void updateTips(String keyword){
		if (keyword.length() < 2) {
			tipNames = null;
			tipAdapter.notifyDataSetChanged();
			tipList.setSelection(0);
		}else {
			requestTips(keyword);
		}
	}
	
	private void requestTips(String keyword) {
		Inputtips inputtips = new Inputtips(this, new Inputtips.InputtipsListener() {
			@Override
			public void onGetInputtips(List<Tip> tips, int errID) {
				// Only a zero error code replaces the tips; on failure the previous tips stay on
				// screen.
				if (errID == 0) {
					List<String> names = new ArrayList<String>();
					for (int i = 0; i < tips.size(); i++) {
						names.add(tips.get(i).getName());
					}
					tipNames = names;
					tipAdapter.notifyDataSetChanged();
					tipList.setSelection(0);
				}
			}
		});
		try {
			// Tips are limited to the selection's city code only when something is selected in
			// pick or excel mode; otherwise an empty city string is passed.
			inputtips.requestInputtips(keyword, (selectedPoi != null && (pickMode || excelMode)) ? selectedPoi.getCityCode() : "");
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化AMap对象
	 */
	private void initMap() {				
		// The null check makes repeated calls create and configure the map only once.
		if (aMap == null) {
			aMap = mapView.getMap();
			setupMap();
		}
	}

	private void setupMap() {	
		// In the default mode, gesture settings are left as the map provides them.
		if (pickMode == true) {
			aMap.getUiSettings().setAllGesturesEnabled(false);
		}
		else if ( excelMode == true ) {
			if( allowSearch == true ){
				aMap.getUiSettings().setAllGesturesEnabled(true);
			}else {
				aMap.getUiSettings().setAllGesturesEnabled(false);
			}
		}
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setCompassEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(false);
		// Returning true marks each marker click as consumed, so the map does not run its own
		// marker handling.
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			// marker 对象被点击时回调的接口
			@Override
			public boolean onMarkerClick(Marker marker) {
				return true;
			}
		});
		
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.strokeWidth(1.0f);
		aMap.setMyLocationStyle(myLocationStyle);
		
		// Making this activity the location source and enabling my-location makes the map call
		// activate, which starts the location requests.
		aMap.setLocationSource(this);	
		aMap.getUiSettings().setMyLocationButtonEnabled(true);
		aMap.setMyLocationEnabled(true);
		aMap.animateCamera(CameraUpdateFactory.zoomTo(16f));	
		// After this, each finished camera move, including user drags, can run a nearby search
		// through onCameraChangeFinish.
		aMap.setOnCameraChangeListener(this);
	}
	
	@Override
	public void onUserChanged(boolean isFirstTime) {
		// Resumes the map view when the base activity reports a user change.
		mapView.onResume();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates and drops the map's listener while the activity is paused.
		deactivate();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mapView != null){
			mapView.onDestroy();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		// Updates stop after the second fix, so each activation gets about two fixes.
		locationUpdateCount ++;
		if( locationUpdateCount >=2 ){
			locationManager.removeUpdates(this);
		}
			
		// A fix passes through if it is the first, if it is null, or if it is at least 1000 meters
		// from the last one; for example, a fix 300 m away is dropped, while one 1500 m away
		// replaces lastLocation and reruns the nearby search.
		if( lastLocation==null || location==null || !(CommonUtils.calculateDistanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), 
				location.getLatitude(), location.getLongitude()) < 1000) ){
			lastLocation = location;
			if (locationListener != null && location != null) {
				locationListener.onLocationChanged(location);
			}
			if (location != null) {
				searchNearby(new LatLng(location.getLatitude(), location.getLongitude()));
			}
		}
	}


	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		locationListener = listener;
		locationUpdateCount = 0;
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(this);
			locationManager.requestLocationData("lbs", 1000L, 10.0f, this);			
		}
		else {
			locationManager.requestLocationData("lbs", 1000L, 10.0f, this);					
		}		
	}
	
	@Override
	public void deactivate() {
		locationListener = null;
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;		
	}
	
	/**
	 * Caches a row's views as the row's tag so recycled rows skip the lookups; both adapters use
	 * it.
	 */
	public class ItemViewHolder {
		private TextView nameView;
		private TextView detailView;
		private RelativeLayout selectedView;
	}
	
	private class TipAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		@Override
		public int getCount() {
			return tipNames == null ? 0 : tipNames.size();
		}

		@Override
		public Object getItem(int position) {
			// Called only for positions below getCount, so tipNames is non-null whenever this
			// runs.
			return tipNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if(convertView == null) {				
				// Tip rows reuse the location row layout, with the detail line hidden and the
				// selection marker always invisible.
				convertView = getLayoutInflater().inflate(R.layout.listarray_location,null);
				holder = new ItemViewHolder();
				holder.detailView = (TextView)convertView.findViewById(R.id.setting_location_detail);
				holder.nameView = (TextView)convertView.findViewById(R.id.setting_location_name);
				holder.detailView.setVisibility(View.GONE);
				holder.selectedView = (RelativeLayout)convertView.findViewById(R.id.setting_location_selected_root);
				holder.selectedView.setVisibility(View.INVISIBLE);
				convertView.setTag(holder);
			}
			else {
				holder = (ItemViewHolder) convertView.getTag(); 
			}
			String tip = (String)getItem(position);
			holder.nameView.setText(tip);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// A tapped tip starts a keyword POI search, then presses cancel to clear the text and
			// hide the search UI.
			String tip = (String)getItem(position);
			SearchMapActivity.this.setLabel(tip);
			SearchMapActivity.this.cancelBtn.performClick();
		}
	}
	
	private class PoiAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		@Override
		public int getCount() {
			return pois == null ? 0 : pois.size();
		}

		@Override
		public Object getItem(int position) {
			return pois.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if(convertView == null) {				
				convertView = getLayoutInflater().inflate(R.layout.listarray_location,null);
				holder = new ItemViewHolder();
				holder.detailView = (TextView)convertView.findViewById(R.id.setting_location_detail);
				holder.nameView = (TextView)convertView.findViewById(R.id.setting_location_name);
				holder.selectedView = (RelativeLayout)convertView.findViewById(R.id.setting_location_selected_root);
				convertView.setTag(holder);
			}
			else {
				holder = (ItemViewHolder) convertView.getTag(); 
			}
			PoiItem poi = (PoiItem)getItem(position);
			holder.nameView.setText(poi.getTitle());
			holder.detailView.setText(poi.getSnippet());
			if (selectedPoi == null) {
				holder.selectedView.setVisibility(View.INVISIBLE);
			}else {
				// Rows are matched to the selection by title, so several POIs with the same title
				// all show the marker.
				if (selectedPoi.getTitle().equals(poi.getTitle())) {
					holder.selectedView.setVisibility(View.VISIBLE);
				}else {
					holder.selectedView.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// In these modes position 0 is the header; tapping it clears the selection and shows
			// the header's marker.
			if( (pickMode || excelMode) && position==0 ){
				selectedPoi = null;
				selectedRootView.setVisibility(View.VISIBLE);
				notifyDataSetChanged();
				return;
			}
			
			// Skips the header; for example, position 2 selects pois.get(1).
			if( pickMode || excelMode )
				position -= 1;
			
			// The camera follows a tapped row only outside pick and excel modes.
			boolean zoom = true;
			if (pickMode || excelMode) {
				zoom = false;
			}
			
			SearchMapActivity.this.selectPoi( (PoiItem)getItem(position),zoom );
			notifyDataSetChanged();
		}
	}
		
	/**
	 * Keyword POI search over a fixed category list, limited to the current selection's city if
	 * there is one, asking for the first page of up to 100 items; results come back to
	 * onPoiSearched.
	 */
	protected void setLabel(String tip) {		
		String cityCode = (selectedPoi != null) ? selectedPoi.getCityCode() : "";
		keywordQuery = new PoiSearch.Query(tip, 
				"公司|汽车|餐饮|购物|生活|体育|医疗|住宿|景点|商务|政府|交通|金融", 
				cityCode);
		keywordQuery.setPageSize(100);
		keywordQuery.setPageNum(0);
		PoiSearch poiSearch = new PoiSearch(this, keywordQuery);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}
	
	protected void searchNearby(LatLng latLng) {
		// Nearby search has no keyword and no city; it is bounded instead to a 500-meter radius
		// around the given point.
		nearbyQuery = new PoiSearch.Query("", 
				"公司|汽车|餐饮|购物|生活|体育|医疗|住宿|景点|商务|政府|交通|金融", 
				"");
		nearbyQuery.setPageSize(100);
		nearbyQuery.setPageNum(0);
		nearbyQuery.setLimitDiscount(false);
		nearbyQuery.setLimitGroupbuy(false);
		
		LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
		if (latLng != null) {
			PoiSearch poiSearch = new PoiSearch(SearchMapActivity.this, nearbyQuery);
			poiSearch.setOnPoiSearchListener(SearchMapActivity.this);
			poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 500, true));
			poiSearch.searchPOIAsyn();
		}	
	}
		
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poiDetail, int errID) {}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {}
	
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Skips exactly one camera-finish after a selectPoi call that moves the camera, so a camera move made for a
		// selection does not replace the list. Then it re-enables the nearby search.
		if (nearbySearchEnabled) {
			searchNearby(position.target);
		}	
		nearbySearchEnabled = true;
	}

	@Override
	public void onPoiSearched(PoiResult result, int errID) {
		if (errID == 0 && result != null && result.getQuery() != null) {
			ArrayList<PoiItem> _pois = result.getPois();
			if( _pois != null && aMap != null && aMap.getMyLocation() != null  ){
				// excelMode keeps every result, pickMode keeps only those under 500 m from the
				// user's location, and other modes keep every result.
				if( excelMode )
					pois = _pois;
				else if( pickMode ){
					ArrayList<PoiItem> _pois_nearby = new ArrayList<PoiItem>();
					for( PoiItem po : _pois ){
						if (po.getLatLonPoint() != null
								&& CommonUtils
										.calculateDistanceMeters(
												po.getLatLonPoint()
														.getLatitude(),
												po.getLatLonPoint()
														.getLongitude(),
												aMap.getMyLocation().getLatitude(),
												aMap.getMyLocation()
														.getLongitude()) < 500) {
							_pois_nearby.add(po);
						}
					}
					// If nothing passes the filter, pois keeps its previous rows; for example, a
					// keyword hit 800 m away in pick mode leaves the list unchanged.
					if (_pois_nearby.size() > 0) {
						pois = _pois_nearby;
					} else {
						// The toast appears only when the rejected results came from the keyword
						// query.
						if (result.getQuery().equals(keywordQuery)) {							
							CommonUtils.showToast("选择地点超过当前位置500米，无法选择该位置", 10);
						}
					}
				}else{
				
					pois = _pois;
				}
				
				if( pois != null && pois.size()>0 ){
					// A keyword result moves the camera to the first item; a nearby result is
					// selected without moving the camera.
					if (result.getQuery().equals(keywordQuery)){
						selectPoi(pois.get(0),true);
					}
					else{
						selectPoi(pois.get(0),false);
					}
				}
			}else {
				selectPoi(null, false);
			}
			
			// After any successful search the list is redrawn and scrolled back to the top.
			poiAdapter.notifyDataSetChanged();
			poiList.setSelection(0);
		}
	}
	
	/**
	 * Stores the selection, moves the camera only for a non-null selection when zoom is true, and
	 * keeps the header marker visible exactly when nothing is selected.
	 */
	private void selectPoi(PoiItem poi, boolean zoom) {
		selectedPoi = poi;
		if (selectedPoi != null && zoom) {
			// Set before the camera move, so the camera-finish it triggers does not start a
			// nearby search.
			nearbySearchEnabled = false;
			// A failed camera move is printed and swallowed, so the header marker update below
			// still runs.
			try {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedPoi.getLatLonPoint().getLatitude(), selectedPoi.getLatLonPoint().getLongitude()), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}	
		
		if (selectedRootView != null) {
			if (selectedPoi == null) {
				selectedRootView.setVisibility(View.VISIBLE);
			}else {
				selectedRootView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
