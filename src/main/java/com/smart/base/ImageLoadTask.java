/*
 * Makes sure an image URL has a cached bitmap, downloading it into the cache directory when it is
 * missing. On success it asks the widget provider to refresh.
 */
package com.smart.base;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.smart.widget.WidgetBaseProvider;

import java.io.File;

public class ImageLoadTask extends AsyncTask<Void,Void,Boolean> {
    String filePath;
    public ImageLoadTask(String path) {
        filePath = path;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        onLoaded(aBoolean);
    }

    protected Boolean loadBitmap(Void... params) {
        Boolean result = false;
        // A bitmap already returned by ImageCache counts as success, with no download.
        if (ImageCache.getBitmapByUrl(filePath) == null) {
            String strippedUrl = CommonUtils.stripKnownUrlPrefixes(filePath);
            String targetPath = CommonUtils.buildCacheDataPath(strippedUrl);
            File newDataFile = new File(targetPath);
            boolean downloaded = CommonUtils.downloadToFile(filePath, newDataFile);

            if (downloaded) {
                Bitmap bm = ImageCache.getBitmapByUrl(filePath);
                // The bitmap only shows that the downloaded file can be read through ImageCache,
                // and it is recycled at once; a failed download or a null bitmap leaves the result
                // false.
                if (bm != null) {
                    bm.recycle();
                    result = true;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    protected void onLoaded(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            WidgetBaseProvider.sendRefreshBroadcast();
        }
    }
}
