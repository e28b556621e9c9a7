// Stand-in for the AMap SDK (com.amap.api), which is not served: an error with its code.
package com.amap.api.services.core;

public class AMapException extends Exception {

    public static final int CODE_OK = 0;
    /** The map company's online services (search, tips) can't be reached from this host. */
    public static final int CODE_NO_SERVICE = 1;
    /** No location provider is enabled, or the app may not use location. */
    public static final int CODE_NO_LOCATION = 2;

    private final int errorCode;

    public AMapException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
