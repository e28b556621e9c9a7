// Stand-in for the Alipay payment helper (com.alipay.android), kept under the renamed copy's
// names that the app calls. No payment service can be reached here: every payment is reported
// as not made. Only a test may set the outcome, through setTestPaid.
package com.alipay.android.pay;

import android.app.Activity;

public class a_2 {

    /** Told of a payment's outcome. */
    public interface a_3 {
        void a(boolean paid, String errorMessage);
    }

    private static volatile boolean testPaid;

    private final Activity activity;
    private final a_3 callback;

    public a_2(Activity activity, a_3 callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** For tests only: the outcome that later payments report. Nothing in the app calls it. */
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    /** Asks for a payment; the outcome comes to the callback on the activity's UI thread. */
    public void a(String subject, String body, String price, String orderId) {
        final boolean paid = testPaid;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.a(paid, paid ? null : "支付宝支付不可用");
                }
            }
        });
    }
}
