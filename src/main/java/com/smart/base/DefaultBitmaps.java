package com.smart.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;

/**
 * The placeholder bitmaps that image views show until their picture is loaded. Each is decoded
 * once from the app's resources and shared.
 */
public class DefaultBitmaps {

    private static final SparseArray<Bitmap> cache = new SparseArray<Bitmap>();

    private static synchronized Bitmap get(int resId) {
        Bitmap bitmap = cache.get(resId);
        if (bitmap == null && IKanApplication.application != null) {
            bitmap = BitmapFactory.decodeResource(IKanApplication.application.getResources(), resId);
            if (bitmap != null) {
                cache.put(resId, bitmap);
            }
        }
        return bitmap;
    }

    public static Bitmap getTransparent() {
        return get(R.drawable.transparent);
    }

    public static Bitmap getAvatarNull() {
        return get(R.drawable.avatar_null);
    }

    public static Bitmap getGroupDefaultHead() {
        return get(R.drawable.avatar_defaul_group);
    }

    public static Bitmap getImageOptions() {
        return get(R.drawable.ssl_default_pic);
    }

    public static Bitmap getCompanyIcon() {
        return get(R.drawable.smart_cover_default);
    }
}
