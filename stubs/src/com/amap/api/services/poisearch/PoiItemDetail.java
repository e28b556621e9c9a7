// Stand-in for the AMap SDK (com.amap.api), which is not served: the details of a place.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {

    public PoiItemDetail(String title, String snippet, LatLonPoint latLonPoint, String cityCode) {
        super(title, snippet, latLonPoint, cityCode);
    }
}
