package com.melletix.k9.message;

import android.net.Uri;

/**
 * A file attached to a message, in the local store or in a message being composed. The uri
 * points at the content once it is on this device.
 */
public class Attachment {

    public enum LoadingState {
        URI_ONLY,
        METADATA,
        COMPLETE
    }

    public Uri uri;
    public LoadingState state;
    public int id;
    public String name;
    public String contentType;
    public long size;
}
