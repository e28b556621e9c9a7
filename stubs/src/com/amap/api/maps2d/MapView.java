// Stand-in for the AMap SDK (com.amap.api), which is not served: a plain view of its AMap. It
// draws no tiles, only a background, the markers' icons and the device's position, placed by a
// Web Mercator projection around the camera. A tap goes to the marker under it or to the map;
// with gestures on, a drag moves the camera.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MyLocationStyle;

public class MapView extends View {

    private static final String KEY_CAMERA = "com.amap.api.maps2d.camera";

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedState) {
        double[] camera = savedState == null ? null : savedState.getDoubleArray(KEY_CAMERA);
        if (camera != null) {
            map.setCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
    }

    public void onResume() {
        map.resume();
    }

    public void onPause() {
        map.pause();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(KEY_CAMERA, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom});
    }

    public void onDestroy() {
        map.pause();
    }

    /** Pixels across the whole world at the camera's zoom. */
    private double worldSize() {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.getCameraPosition().zoom);
    }

    private static double[] project(LatLng point, double size) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, point.latitude))));
        return new double[]{(point.longitude + 180) / 360 * size,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    /** Where a point sits on this view. */
    PointF toScreen(LatLng point) {
        double size = worldSize();
        double[] p = project(point, size);
        double[] c = project(map.getCameraPosition().target, size);
        return new PointF((float) (p[0] - c[0] + getWidth() / 2.0), (float) (p[1] - c[1] + getHeight() / 2.0));
    }

    /** The point under a place on this view. */
    LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double[] c = project(map.getCameraPosition().target, size);
        double px = c[0] + x - getWidth() / 2.0;
        double py = c[1] + y - getHeight() / 2.0;
        double lng = px / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / size))));
        return new LatLng(lat, lng);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE4));
        Location me = map.getMyLocation();
        if (me != null) {
            MyLocationStyle style = map.getMyLocationStyle();
            PointF p = toScreen(new LatLng(me.getLatitude(), me.getLongitude()));
            double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(me.getLatitude())) / worldSize();
            float radius = (float) Math.max(4, me.getAccuracy() / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getRadiusFillColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(style.getStrokeColor());
            paint.setStrokeWidth(style.getStrokeWidth());
            canvas.drawCircle(p.x, p.y, radius, paint);
            drawIcon(canvas, style.getMyLocationIcon() == null ? null : style.getMyLocationIcon().getBitmap(getResources()), p, false);
        }
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() != null) {
                drawIcon(canvas, marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources()),
                        toScreen(marker.getPosition()), true);
            }
        }
    }

    /** Draws an icon centred on the point, or standing on it when it is a marker. */
    private void drawIcon(Canvas canvas, Bitmap icon, PointF p, boolean standing) {
        if (icon == null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(standing ? Color.RED : Color.BLUE);
            canvas.drawCircle(p.x, p.y, 6 * getResources().getDisplayMetrics().density, paint);
            return;
        }
        canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, standing ? p.y - icon.getHeight() : p.y - icon.getHeight() / 2f, null);
    }

    private Marker markerAt(float x, float y) {
        float slop = 12 * getResources().getDisplayMetrics().density;
        for (int i = map.getMarkers().size() - 1; i >= 0; i--) {
            Marker marker = map.getMarkers().get(i);
            if (marker.getPosition() == null) {
                continue;
            }
            PointF p = toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
            float halfWidth = icon == null ? slop : icon.getWidth() / 2f;
            float height = icon == null ? slop : icon.getHeight();
            if (x >= p.x - halfWidth && x <= p.x + halfWidth && y >= p.y - height && y <= p.y + slop) {
                return marker;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = map.getUiSettings().isScrollGesturesEnabled();
                }
                if (dragging) {
                    LatLng target = fromScreen(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
                    map.setCamera(new CameraPosition(target, map.getCameraPosition().zoom));
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.finishCameraChange();
                } else if (Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    map.click(markerAt(event.getX(), event.getY()), fromScreen(event.getX(), event.getY()));
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
