/*
 * Shows one coordinate on a 2D AMap map and marks it with a snapshot of either the check-in photo
 * view or the user's avatar view. The intent supplies the user, the latitude and longitude, and an
 * optional check-in item. onCreate inflates the layout, then restoreConnection wires the title bar
 * and starts the photo download, and then the map view is created and configured. The marker is
 * added once, after a 300 ms delay, from one of two complementary paths: the photo download's
 * completion when a check-in file exists, or setupMap's runnable otherwise. The activity forwards
 * its lifecycle callbacks to the map view, and the right title button offers to open the
 * coordinate in an external map app.
 */
package com.smart.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.RequestCallback;
import com.smart.request.ImageCacheTask;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.content.GroupInfoContent;
import com.smart.custom.CheckWorkImageView;
import com.smart.custom.DropDownMenu;

import java.util.ArrayList;
import java.util.List;

public class UserAMapActivity extends GroupsBaseActivity implements
        AMapLocationListener {

    private MapView mapView;
    private AMap aMap;

    private GroupInfoContent.GroupUser groupUser;
    private double latitude;
    private double longitude;

    private CheckinListContent.CheckinItemContent checkinItem = null;

    private ImageView avatarView;
    private CheckWorkImageView checkImageView;
    private RelativeLayout avatarRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupUser = getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
        // Missing coordinate extras default to 0, so the camera and marker then sit at latitude 0,
        // longitude 0.
        latitude = getIntent().getDoubleExtra("INTENT_LOCATION_LAT_KEY", 0);
        longitude = getIntent().getDoubleExtra("INTENT_LOCATION_LONG_KEY", 0);
        checkinItem = (CheckinListContent.CheckinItemContent) getIntent().getSerializableExtra(
                "INTENT_CHECK_IN_ITEM_KEY");
        setContentView(R.layout.activity_user_amap);
        // This must follow setContentView because it looks up views, and it must precede
        // mapView.onCreate because it is what assigns mapView.
        restoreConnection();

        // The map view needs onCreate with the saved state before initMap calls getMap on it.
        mapView.onCreate(savedInstanceState);
        initMap();
    }

    private void restoreConnection() {
        mapView = (MapView) findViewById(R.id.map);
        // 设置导航和右按钮
        LinearLayout backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserAMapActivity.this.finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleView.setText("返回");

        // 设置右按钮
        LinearLayout rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuDialog(v);
            }
        });

        // 设置用户信息
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        avatarRoot = (RelativeLayout) findViewById(R.id.user_avatar_root);
        // With no user, the avatar is hidden and its root shows the empty-head drawable instead;
        // that root is what captureMarkerIcon snapshots when there is no photo.
        if (groupUser != null) {
            ImageLoader.getInstance().displayImage(groupUser.getAvatar(),
                    avatarView, DefaultBitmaps.getTransparent(),
                    resourceHolder);
        } else {
            avatarView.setVisibility(View.INVISIBLE);
            avatarRoot
                    .setBackgroundResource(R.drawable.icon_map_head_portrait_empty);
        }
        checkImageView = (CheckWorkImageView) findViewById(R.id.user_check_image);
        // 设置签到照片
        if (checkinItem != null && checkinItem.getFile() != null) {
            ImageCacheTask task = new ImageCacheTask(checkinItem.getFile()
                    .getFile_url());
            task.setListener(new RequestCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(BaseContent content) {
                    // The bitmap is read back from ImageCache by the same URL rather than taken
                    // from the callback's content argument.
                    Bitmap bitmap = ImageCache.getBitmapByUrl(checkinItem
                            .getFile().getFile_url());
                    checkImageView.setImageBitmap(bitmap);
                    // The delay gives checkImageView time to lay out with the new bitmap before
                    // addMarker snapshots it.
                    mapView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            addMarker();
                        }
                    }, 300);
                }
            });
            task.execute2();
        }
    }

    /**
     * The selection is matched by the entry's text, so the label added here and the string
     * compared in onItemSelected must stay identical.
     */
    public void showMenuDialog(View v) {
        ArrayList<String> menuList = new ArrayList<String>();
        menuList.add("在地图中打开");
        new DropDownMenu(this, menuList,
                new DropDownMenu.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(Object object) {
                        if (((String) object).equals("在地图中打开")) {
                            openLocationInMap();
                        }
                    }
                }).show(v);
    }

    // 使用geo协议在已安装的地图应用中打开当前位置
    private void openLocationInMap() {
        // For example, latitude 31.2 and longitude 121.5 give "geo:31.2,121.5?z=14", where z is
        // the zoom level passed to the handling app.
        Uri uri = Uri.parse("geo:" + latitude + ","
                + longitude + "?z=14");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity is called only when at least one activity resolves the intent; with no
        // handler it would throw ActivityNotFoundException, and here the menu choice does nothing
        // instead.
        List<ResolveInfo> appList = getPackageManager()
                .queryIntentActivities(intent, 0);
        boolean nohasBaidu = appList.size() > 0 ? true
                : false;
        if (nohasBaidu) {
            startActivity(intent);
        }
    }

    private void initMap() {
        // The null guard keeps setupMap to a single run per map instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }
    }

    private void setupMap() {
        // 不需要显示定位
        aMap.setMyLocationEnabled(false);
        // 设置是否显示缩放按钮
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        // 指南针
        uiSettings.setCompassEnabled(false);
        // 比例尺
        aMap.getUiSettings().setScaleControlsEnabled(false);
        // 不显示定位按钮
        uiSettings.setMyLocationButtonEnabled(false);

        LatLng latLng = new LatLng(latitude, longitude);
        // The camera animates to the same coordinate the marker uses, at zoom level 16.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

        // Tapping the marker opens the check-in page only when a check-in item was passed.
        // Returning true marks the click as handled in every case.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker arg0) {
                // 打开签到页面
                if (checkinItem != null) {
                    ActivityNavigator
                            .startCheckInWithPhoto(UserAMapActivity.this,
                                    "",
                                    checkinItem, null);
                }
                return true;
            }
        });

        // This covers the case with no check-in photo. The delay lets the avatar views lay out before
        // addMarker captures them.
        mapView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (checkinItem == null || checkinItem.getFile() == null) {
                    addMarker(); // 添加定位图标
                }
            }
        }, 300);

    }

    /**
     * The marker is not draggable, and its icon is a bitmap snapshot of a laid-out view rather
     * than a drawable resource.
     */
    private void addMarker() {
        MarkerOptions mo = new MarkerOptions();
        mo.position(new LatLng(latitude, longitude));
        mo.draggable(false);
        mo.icon(BitmapDescriptorFactory.fromBitmap(captureMarkerIcon()));
        aMap.addMarker(mo);
    }

    private Bitmap captureMarkerIcon() {
        // This uses the same photo test as restoreConnection, so the snapshot matches whichever
        // path triggered addMarker.
        if (checkinItem != null && checkinItem.getFile() != null) {
            return CommonUtils.captureViewBitmap(checkImageView, 0);
        } else {
            return CommonUtils.captureViewBitmap(avatarRoot, 0);
        }
    }

    /**
     * The location callbacks are left empty; the map is set up with its own location display
     * disabled and nothing here consumes location updates.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(AMapLocation arg0) {
    }

    @Override
    public void onUserChanged(boolean primary) {
        // On a user change the map view is resumed again.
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mapView is assigned only once restoreConnection has run, so the check covers a destroy
        // that happens before that lookup.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
