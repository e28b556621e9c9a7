// Stand-in for the device's media scanner, which the JVM host has none of: the start driver registers it for the
// broadcast an app sends to have a file indexed (MEDIA_SCANNER_SCAN_FILE, a file: address), and it adds a picture that
// is on the phone to the media store (MediaProvider), once, so that the album lists it as a phone's gallery does.
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

public class MediaScannerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        File file = new File(intent.getData().getPath());
        if (!file.isFile() || !file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
            return;
        }
        try (Cursor known = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, MediaStore.Images.Media.DATA + " = ?",
                new String[] {file.getAbsolutePath()}, null)) {
            if (known != null && known.moveToFirst()) {
                return;
            }
        }
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
    }
}
