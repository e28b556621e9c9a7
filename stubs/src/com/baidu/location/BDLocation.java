// Stand-in for the Baidu location SDK (com.baidu.location), which is not served: a device fix
// with its address parts and the kind of fix it is.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {

    public static final int TypeNone = 0;
    public static final int TypeGpsLocation = 61;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private double latitude;
    private double longitude;
    private String province;
    private String city;
    private String district;
    private String street;

    /** No fix could be had. */
    public BDLocation() {
        locType = TypeNone;
    }

    public BDLocation(int locType, Location fix, Address address) {
        this.locType = locType;
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        if (address != null) {
            province = address.getAdminArea();
            city = address.getLocality();
            district = address.getSubLocality();
            street = address.getThoroughfare();
        }
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }
}
