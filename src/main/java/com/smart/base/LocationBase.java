/*
 * Gets a single location fix from the Baidu or AMap SDK and reports it through LocationCallback.
 * When both providers are allowed, a static counter alternates between them from one instance to
 * the next. Each fix becomes coordinates plus an address string, and the company address list in
 * the current user's profile is then searched for the nearest entry within the configured
 * distance. If resolveAddress is set and such an entry exists, the callback receives it with
 * isAddr true; otherwise it receives the raw fix with false. Either way release follows, which
 * clears the callback and stops both providers.
 */
package com.smart.base;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tornero.ai.GroupsBaseActivity;
import com.smart.content.CheckinSettingContent;
import com.smart.content.UserProfile;

import java.io.Serializable;

public class LocationBase implements AMapLocationListener {
    /**
     * The counter is shared by all instances and goes up in every constructor, even when no
     * provider starts. With both providers allowed, an even value picks Baidu and an odd one picks
     * AMap, so the first instance uses Baidu and the second uses AMap.
     */
    private static int switchCounter = 0;
    private GroupsBaseActivity context;
    private LocationCallback callback;
    private LocationManagerProxy amapManager = null;
    private LocationClient baiduClient = null;
    public BaiduLocationListener baiduListener = null;
    private boolean resolveAddress = false;

    public LocationBase(GroupsBaseActivity context, boolean needBaidu, boolean needAMap, boolean resolveAddress, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.resolveAddress = resolveAddress;
        // If neither flag is set, no provider starts and the callback is never called.
        if (needBaidu && needAMap) {
            if (switchCounter % 2 == 0) {
                startBaiduLocation();
            } else {
                startAmapLocation();
            }
        } else {
            if (needBaidu) {
                startBaiduLocation();
            } else if (needAMap) {
                startAmapLocation();
            }
        }
        switchCounter++;
    }

    private void startBaiduLocation() {
        // 百度定位
        baiduClient = new LocationClient(context.getApplication());
        // The listener is an inner class so it can use this instance's callback, resolveAddress
        // and release.
        baiduListener = new BaiduLocationListener();
        baiduClient.registerLocationListener(baiduListener);// 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("gcj02");// 返回国测局经纬度坐标系
        option.setScanSpan(0); // 只定位一次
        option.setOpenGps(true);// 打开gps
        option.setIsNeedAddress(true);//设置是否需要地址信息，默认为无地址
        option.setNeedDeviceDirect(false);//设置是否需要返回手机操作方向。默认值：false
        option.setIgnoreKillProcess(false);//stop时是否保留定位进程
        baiduClient.setLocOption(option);
        // The client is started and then asked for a location; the fix arrives in
        // BaiduLocationListener.onReceiveLocation.
        baiduClient.start();
        baiduClient.requestLocation();
    }

    private void startAmapLocation() {
        // 高德定位
        if (amapManager == null) {
            amapManager = LocationManagerProxy.getInstance(context);
            amapManager.requestLocationData("lbs", 0L, 10f, this);
        } else {
            amapManager.requestLocationData("lbs", 0L, 10f, this);
        }
    }

    /**
     * This plain-Location callback and the provider callbacks below are empty; only the
     * AMapLocation overload handles fixes.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // 使用网络定位
        if (location != null && location.getAMapException().getErrorCode() == 0) {
            if (callback != null) {
                LocationContent content = parseAmapLocation(location);
                // The nearest company address is looked up even when resolveAddress is false, but
                // its result is used only when resolveAddress is true.
                LocationContent addressContent = reverseGeocode(content);
                if (resolveAddress && addressContent != null) {
                    callback.onLocationResult(addressContent, true);
                    release();
                } else if (content != null) {
                    callback.onLocationResult(content, false);
                    release();
                }
            }
            Log.i("AlarmService", "Amap latitude=" + location.getLatitude() + " longitute=" + location.getLongitude());
        }
        // This also runs after a success, when release has already stopped the manager; the null
        // check makes the second stop do nothing.
        stopAmapLocation();
        // A null result is reported only when resolveAddress is false, both providers are stopped
        // and the callback is still set. After a success, release has already cleared the
        // callback. With resolveAddress true, a failed fix produces no callback at all.
        if (!resolveAddress && baiduClient == null && amapManager == null && callback != null) {
            callback.onLocationResult(null, false);
        }
    }

    private LocationContent parseBaiduLocation(BDLocation location) {
        if(location == null)
            return null;

        // The province is added only when the city is empty, and null or empty parts are skipped.
        // For example, province "P", empty city, district "D" and street "S" give "PDS", while a
        // non-empty city replaces the province.
        String fullAddr = "";
        if(location.getProvince() != null && !location.getProvince().equals(""))
            if(location.getCity() == null || location.getCity().equals("")) {
                fullAddr += location.getProvince();
            }
        if(location.getCity() != null && !location.getCity().equals("")) {
            fullAddr += location.getCity();
        }
        if(location.getDistrict() != null && !location.getDistrict().equals("")) {
            fullAddr += location.getDistrict();
        }
        if(location.getStreet() != null && !location.getStreet().equals("")) {
            fullAddr += location.getStreet();
        }
        LocationContent content = new LocationContent(location.getLatitude(), location.getLongitude(), fullAddr);
        return content;
    }

    private LocationContent parseAmapLocation(AMapLocation location) {
        if(location == null)
            return null;

        // The address is built the same way as for Baidu, with the road in place of the street.
        String fullAddr = "";
        if(location.getProvince() != null && !location.getProvince().equals(""))
            if(location.getCity() == null || location.getCity().equals("")) {
                fullAddr += location.getProvince();
            }
        if(location.getCity() != null && !location.getCity().equals("")) {
            fullAddr += location.getCity();
        }
        if(location.getDistrict() != null && !location.getDistrict().equals("")) {
            fullAddr += location.getDistrict();
        }
        if(location.getRoad() != null && !location.getRoad().equals("")) {
            fullAddr += location.getRoad();
        }
        LocationContent content = new LocationContent(location.getLatitude(), location.getLongitude(), fullAddr);
        return content;
    }

    /**
     * Setting the manager to null lets the next startAmapLocation create a new one, and makes
     * repeated stops do nothing.
     */
    private void stopAmapLocation() {
        if (amapManager != null) {
            amapManager.removeUpdates(this);
            amapManager.destroy();
            amapManager = null;
        }
    }

    private void stopBaiduLocation() {
        if (baiduClient != null) {
            baiduClient.stop();
            baiduClient = null;
        }
    }

    /**
     * Clearing the callback first means any later provider events deliver nothing; calling this
     * more than once is harmless.
     */
    public void release() {
        callback = null;
        stopAmapLocation();
        stopBaiduLocation();
    }

    /**
     * No address lookup is done here. The fix is replaced by the nearest company address (its
     * coordinates and name), or null when there is none within range. The coordinates are passed
     * on as strings and parsed back in findNearestCompanyAddress.
     */
    public LocationContent reverseGeocode(LocationContent content) {
        if (content != null) { // 匹配范围内最近的公司地址
            CheckinSettingContent.AddressContent nearestAddress = findNearestCompanyAddress(content.getLatitude() + "", content.getLongitude() + "");
            if (nearestAddress != null) {
                LocationContent locationContent = new LocationContent(Double.valueOf(nearestAddress.getLatitude()), Double.valueOf(nearestAddress.getLongitude()), nearestAddress.getName());
                return locationContent;
            }
        }
        return null;
    }

    public com.smart.content.CheckinSettingContent.AddressContent findNearestCompanyAddress(String lat, String lng) {
        UserProfile profile = UserSession.getCurrentUser();
        com.smart.content.CheckinSettingContent.AddressContent nearest = null;
        // The minimum is kept as an int, so each new minimum is truncated to whole metres.
        int minDistance = Integer.MAX_VALUE;
        // When the attendance config or its address list is missing or empty, the loop is skipped
        // and null is returned.
        if (profile.getCom_info() != null && profile.getCom_info().getAtd_config() != null && profile.getCom_info().getAtd_config().getCompany_address_list() != null && !profile.getCom_info().getAtd_config().getCompany_address_list().isEmpty()) {
            // The allowed radius comes from the config, with 500 passed as the fallback value.
            int maxDistance = CommonUtils.parseIntOrDefault(profile.getCom_info().getAtd_config().getLocation_distance(), 500);
            for (CheckinSettingContent.AddressContent address : profile.getCom_info().getAtd_config().getCompany_address_list()) {
                // A coordinate that cannot be parsed becomes 0.0 on either side.
                double dis = CommonUtils.calculateDistanceMeters(CommonUtils.parseDoubleOrDefault(address.getLatitude(), 0.0), CommonUtils.parseDoubleOrDefault(address.getLongitude(), 0.0), CommonUtils.parseDoubleOrDefault(lat, 0.0), CommonUtils.parseDoubleOrDefault(lng, 0.0));
                // The comparison is strict, so on equal distances the earlier address wins. For
                // example, distances of 300.7 and 120.2 with a 500 limit pick the second, and
                // minDistance becomes 120.
                if (dis < minDistance) {
                    nearest = address;
                    minDistance = (int) dis;
                }
            }
            // The check uses the truncated distance, so 500.9 m becomes 500 and still passes a 500
            // limit; a nearest distance of 620 returns null.
            if (minDistance > maxDistance)
                return null;
        }
        return nearest;
    }

    public interface LocationCallback {
        void onLocationResult(LocationBase.LocationContent content, boolean isAddr);
    }

    /**
     * The defaults are always overwritten by the constructor; Serializable lets instances be
     * written out with standard Java serialization.
     */
    public static class LocationContent implements Serializable {
        private Double latitude = 0.0;
        private Double longitude = 0.0;
        private String address = "";

        public LocationContent(Double latitude, Double longitude, String address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    // 百度地图定位监听
    public class BaiduLocationListener implements BDLocationListener {

        /**
         * This follows the same steps as the AMap handler: accept the fix, pick the result,
         * release, then stop and report failure.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // GPS、缓存、网络、离线定位结果
            if (location != null
                    && (location.getLocType() == 61
                    || location.getLocType() == 65
                    || location.getLocType() == 161
                    || location.getLocType() == 66)) {
                if (callback != null) {
                    LocationContent content = parseBaiduLocation(location);
                    LocationContent addrContent = reverseGeocode(content);
                    if (resolveAddress && addrContent != null) {
                        callback.onLocationResult(addrContent, true);
                        release();
                    } else if (content != null) {
                        callback.onLocationResult(content, false);
                        release();
                    }
                }
                Log.i("AlarmService", "Baidu latitude=" + location.getLatitude() + " longitute=" + location.getLongitude());
            }
            // This mirrors the AMap path: it stops the client again after a success, and reports
            // null only when resolveAddress is false and the callback is still set.
            stopBaiduLocation();
            if (!resolveAddress && baiduClient == null && amapManager == null && callback != null) {
                callback.onLocationResult(null, false);
            }
        }
    }
}
