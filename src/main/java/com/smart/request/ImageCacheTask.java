/*
 * Makes sure an image URL has a local cached copy. When ImageCache returns no bitmap, the URL is
 * downloaded into a file under the cache data path, built from the URL with its known prefixes
 * stripped. buildContent returns null in every case.
 */
package com.smart.request;

import android.graphics.Bitmap;

import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.content.BaseContent;

import java.io.File;

public class ImageCacheTask extends BaseRequest {

    String imageUrl;

    public ImageCacheTask(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    protected BaseContent buildContent() {

        Bitmap bm = ImageCache.getBitmapByUrl(imageUrl);
        if (bm == null) {
            String relative = CommonUtils.stripKnownUrlPrefixes(imageUrl);
            File file = new File(CommonUtils.buildCacheDataPath(relative));
            CommonUtils.downloadToFile(imageUrl, file);
        }
        else {
            // A bitmap that was found matters only as proof the cache exists, so it is recycled at
            // once.
            bm.recycle();
        }
        return null;
    }


}
