// Stand-in for the X5 web view SDK (com.tencent.smtt), which is not served: the platform's web settings (its PluginState and the
// rest are inherited); WebView.getSettings() hands out the platform's.
package com.tencent.smtt.sdk;

public abstract class WebSettings extends android.webkit.WebSettings {
}
