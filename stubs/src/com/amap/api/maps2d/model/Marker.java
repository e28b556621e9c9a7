// Stand-in for the AMap SDK (com.amap.api), which is not served: a marker on the map.
package com.amap.api.maps2d.model;

public class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
