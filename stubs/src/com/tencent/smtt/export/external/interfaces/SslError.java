// Stand-in for the X5 web view SDK (com.tencent.smtt), which is not served: a certificate error, as the platform reports it.
package com.tencent.smtt.export.external.interfaces;

public class SslError {

    private final android.net.http.SslError error;

    public SslError(android.net.http.SslError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return error.toString();
    }
}
