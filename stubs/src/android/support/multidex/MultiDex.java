// Stand-in for the MultiDex support library (android.support.multidex). Under a JVM host every
// class is already on one class path, so there are no secondary dex files to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
        // nothing to load: the host has all classes on its class path
    }
}
