// Stand-in for the business-card scanner app's options (com.cardscan).
package com.cardscan.client;

public class ScanOptions {

    private String key;
    private boolean enabled;

    public ScanOptions() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
