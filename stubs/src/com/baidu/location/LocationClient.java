// Stand-in for the Baidu location SDK (com.baidu.location), which is not served. Fixes come from
// the device's own LocationManager (GPS when the options open it and it is on, else the network
// provider, else the passive one); a recent last known fix is answered at once as a cached fix.
// Address parts come from the platform Geocoder where it has one and were asked for. Coordinates
// are the device's (WGS-84), not shifted. With no provider or no permission the listeners get a
// fix of type TypeNone.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.LocationManagerProxy;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    /** A last known fix younger than this is answered as a cached fix. */
    private static final long CACHE_AGE_MS = 60 * 1000;

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean waiting;

    private final LocationListener relay = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            if (option.scanSpan < 1000) {
                waiting = false;
                manager.removeUpdates(this);
            }
            report(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, fix);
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
    };

    public LocationClient(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        if (option.scanSpan >= 1000) {
            requestLocation();
        }
    }

    public void stop() {
        started = false;
        if (waiting) {
            waiting = false;
            manager.removeUpdates(relay);
        }
    }

    /** Asks for one fix (or, with a scan span, starts regular fixes); 0 when asked. */
    public int requestLocation() {
        if (!started || waiting) {
            return started ? 0 : 1;
        }
        String provider = pickProvider();
        try {
            if (provider == null) {
                throw new SecurityException("no location provider");
            }
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && option.scanSpan < 1000
                    && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos() < CACHE_AGE_MS * 1000000L) {
                report(BDLocation.TypeCacheLocation, last);
                return 0;
            }
            waiting = true;
            manager.requestLocationUpdates(provider, Math.max(0, option.scanSpan), 0f, relay, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            waiting = false;
            deliver(new BDLocation());
        }
        return 0;
    }

    private String pickProvider() {
        if (manager == null) {
            return null;
        }
        List<String> order = new ArrayList<String>();
        if (option.openGps && option.mode != LocationClientOption.LocationMode.Battery_Saving) {
            order.add(LocationManager.GPS_PROVIDER);
        }
        if (option.mode != LocationClientOption.LocationMode.Device_Sensors) {
            order.add(LocationManager.NETWORK_PROVIDER);
        }
        order.add(LocationManager.PASSIVE_PROVIDER);
        for (String name : order) {
            if (manager.getAllProviders().contains(name) && manager.isProviderEnabled(name)) {
                return name;
            }
        }
        return null;
    }

    /** Looks the address up off the main thread, then tells the listeners. */
    private void report(final int type, final Location fix) {
        new Thread() {
            @Override
            public void run() {
                final Address address = option.needAddress ? LocationManagerProxy.lookUp(context, fix) : null;
                deliver(new BDLocation(type, fix, address));
            }
        }.start();
    }

    private void deliver(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }
}
