// Stand-in for the Alipay sample code's order-number helper (com.alipay.android), kept under the
// renamed copy's names that the app calls.
package com.alipay.android.a.a;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class a_2 {

    private static final Random RANDOM = new Random();

    /** A new order number: the time to the second and four random digits. */
    public static String a() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return time + String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }
}
