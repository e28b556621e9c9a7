/*
 * Custom permission names. The first two are built from the app package name; the maps one is a
 * fixed string.
 */
package com.tornero.ai;

public final class Permissions {
    public static final class PermissionNames {
        public static final String INCOMING_CALL_PERMISSION = AppConfig.PACKAGE_NAME + ".permission.INCOMING_CALL";
        public static final String RECEIVE_MSG_PERMISSION = AppConfig.PACKAGE_NAME + ".permission.RECEIVE_MSG";
        public static final String MAPS_RECEIVE_PERMISSION = "com.tornero.lookle.permission.MAPS_RECEIVE";
    }

}
