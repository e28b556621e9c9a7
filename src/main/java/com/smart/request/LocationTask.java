/*
 * Submits the device location for a type and code. requestLocation asks LocationBase for a fix,
 * copies the address and coordinates into fields in the callback, and then calls execute2, so
 * buildContent reads the filled fields when the request runs.
 */
package com.smart.request;

import com.tornero.ai.GroupsBaseActivity;
import com.smart.base.LocationBase;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

public class LocationTask extends BaseRequest {

    private String type = "";
    private String code = "";
    private String address = "";
    private double latitude = 0.0;
    private double longitude = 0.0;

    public LocationTask(String type, String code) {
        this.type = type;
        this.code = code;
    }

    @Override
    protected BaseContent buildContent() {
        // Calling execute2 directly instead of through requestLocation sends the defaults: an
        // empty address and 0.0 coordinates.
        return ServerApi.submitLocation(type, code, 60, address, latitude, longitude);
    }

    public void requestLocation(final GroupsBaseActivity context) {
        new LocationBase(context, true, true, false, new LocationBase.LocationCallback() {
            @Override
            public void onLocationResult(LocationBase.LocationContent content, boolean success) {
                // On a null result the fields keep their defaults, and the request is still sent;
                // the success flag is not checked.
                if(content != null) {
                    address = content.getAddress();
                    latitude = content.getLatitude();
                    longitude = content.getLongitude();
                }
                execute2();
            }
        });
    }

}
