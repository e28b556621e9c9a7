// Stand-in for the AMap SDK (com.amap.api), which is not served: a device fix with its address
// parts, or an error (then the coordinates are 0).
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

import com.amap.api.services.core.AMapException;

public class AMapLocation extends Location {

    private final AMapException error;
    private String province;
    private String city;
    private String district;
    private String road;

    public AMapLocation(Location fix, Address address) {
        super(fix);
        error = new AMapException(AMapException.CODE_OK, "ok");
        if (address != null) {
            province = address.getAdminArea();
            city = address.getLocality();
            district = address.getSubLocality();
            road = address.getThoroughfare();
        }
    }

    public AMapLocation(String provider, AMapException error) {
        super(provider);
        this.error = error;
    }

    public AMapException getAMapException() {
        return error;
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

    public String getRoad() {
        return road;
    }
}
