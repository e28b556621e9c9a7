// Stand-in for the X5 web view SDK (com.tencent.smtt), which is not served: decides whether a page with a certificate error may load.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void proceed();

    void cancel();
}
