package com.melletix.k9.mailstore;

import android.net.Uri;

/**
 * One attachment as the message view shows it; uri is set once its content is on this device.
 */
public class AttachmentViewInfo {

    public final String name;
    public final String mimeType;
    public final long size;
    public final Uri uri;

    public AttachmentViewInfo(String name, String mimeType, long size, Uri uri) {
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.uri = uri;
    }

    public boolean isContentAvailable() {
        return uri != null;
    }
}
