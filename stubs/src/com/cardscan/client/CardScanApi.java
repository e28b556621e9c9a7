// Stand-in for the business-card scanner app's client API (com.cardscan). The scanner is a
// separate app that is never installed on this host, so it reports itself missing and the app
// offers its download page (none here: a blank page) instead of starting it.
package com.cardscan.client;

import android.app.Activity;
import android.content.Context;

public class CardScanApi {

    private final String appKey;

    private CardScanApi(String appKey) {
        this.appKey = appKey;
    }

    public static CardScanApi create(String appKey) {
        return new CardScanApi(appKey);
    }

    public boolean isInstalled(Activity activity) {
        return false;
    }

    public boolean isApiSupported(Context context) {
        return false;
    }

    /** Would start the scanner's camera; the scanner is not installed, so nothing starts. */
    public void startCapture(Activity activity, int requestCode, ScanOptions options) {
    }

    /** Would hand an image to the scanner; the scanner is not installed, so nothing starts. */
    public void recognizeImage(Activity activity, String imagePath, int requestCode, ScanOptions options) {
    }

    public String getDownloadUrl() {
        return "about:blank";
    }
}
