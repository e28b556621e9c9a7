// Stand-in for the AMap SDK (com.amap.api), which is not served. Fixes come from the device's
// own LocationManager ("lbs" asks for the network provider, else GPS, else the passive one), the
// last known fix first; the address parts come from the platform Geocoder where it has one.
// Coordinates are the device's (WGS-84), not shifted. With no provider or no permission the
// listener gets one error fix (AMapException.CODE_NO_LOCATION).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Relay> relays = new HashMap<AMapLocationListener, Relay>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        removeUpdates(listener);
        Relay relay = new Relay(listener);
        String source = pickProvider(provider);
        try {
            if (source == null) {
                throw new SecurityException("no location provider");
            }
            manager.requestLocationUpdates(source, minTime, minDistance, relay, Looper.getMainLooper());
            relays.put(listener, relay);
            Location last = manager.getLastKnownLocation(source);
            if (last != null) {
                relay.onLocationChanged(last);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            final AMapLocationListener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onLocationChanged(new AMapLocation("lbs",
                            new AMapException(AMapException.CODE_NO_LOCATION, "no location")));
                }
            });
        }
    }

    private String pickProvider(String wanted) {
        if (manager == null) {
            return null;
        }
        String[] order = LocationManager.GPS_PROVIDER.equals(wanted)
                ? new String[]{LocationManager.GPS_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String name : order) {
            if (manager.getAllProviders().contains(name) && manager.isProviderEnabled(name)) {
                return name;
            }
        }
        return null;
    }

    public void removeUpdates(AMapLocationListener listener) {
        Relay relay = relays.remove(listener);
        if (relay != null) {
            relay.active = false;
            manager.removeUpdates(relay);
        }
    }

    public void destroy() {
        for (AMapLocationListener listener : relays.keySet().toArray(new AMapLocationListener[0])) {
            removeUpdates(listener);
        }
    }

    /** The SDK's misspelt name of destroy, which the app also calls. */
    public void destory() {
        destroy();
    }

    /** Turns platform fixes into AMapLocations, looking the address up off the main thread. */
    private class Relay implements LocationListener {
        private final AMapLocationListener target;
        volatile boolean active = true;

        Relay(AMapLocationListener target) {
            this.target = target;
        }

        @Override
        public void onLocationChanged(final Location fix) {
            new Thread() {
                @Override
                public void run() {
                    final Address address = lookUp(context, fix);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) {
                                target.onLocationChanged(new AMapLocation(fix, address));
                            }
                        }
                    });
                }
            }.start();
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
    }

    /** The fix's address from the platform Geocoder, or null; the Baidu stand-in asks here too. */
    public static Address lookUp(Context context, Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
