// Stand-in for the photo-selector library's helper (com.photoselector), kept under the renamed
// copy's names that the app calls.
package com.photoselector.c;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class b_2 {

    /** Starts an activity of the given class with the given extras. */
    public static void a(Activity activity, Class<?> target, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }
}
