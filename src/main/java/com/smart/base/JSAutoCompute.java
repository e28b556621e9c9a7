package com.smart.base;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tornero.ai.IKanApplication;

import java.util.HashMap;

public class JSAutoCompute {

    public static interface ResultCallback {
        public void onResult2(String result, Object tag);
    }

    private static JSAutoCompute instance;

    private WebView webView;
    private int nextId;
    private HashMap<Integer, PendingCall> pending;

    public static JSAutoCompute getInstance() {
        if (instance == null) {
            instance = new JSAutoCompute();
        }
        return instance;
    }

    private JSAutoCompute() {
        super();
        nextId = 0;
        pending = new HashMap<Integer, JSAutoCompute.PendingCall>();
        webView = new WebView(IKanApplication.appContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");
        webView.loadDataWithBaseURL(
                "",
                "<html>"
                        + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></meta>  "
                        + "\n<script type=\"text/javascript\" language=\"javascript\">"
                        + " function autoCompute(param, method) { method(param); }"
                        + "</script>"
                        + "</head>"
                        + "<body>"
                        + "</body></html>", "text/html", "UTF-8", "");
    }

    public void compute(String expr, Object tag, ResultCallback callback) {
        PendingCall pendingCall = new PendingCall();
        pendingCall.tag = tag;
        pendingCall.callback = callback;
        pending.put(nextId, pendingCall);
        String method = "function(param){ var value=" + expr
                + "; var num = new Number(value);"
                + "      window.android.onResult('\'+num.toFixed(1),param); }";
        String url = "javascript:autoCompute(" + nextId + "," + method + ")";
        webView.loadUrl(url);
        nextId++;
    }

    private class PendingCall {
        public Object tag;
        public ResultCallback callback;
    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public void onResult(String result, String paramId) {
            int id = CommonUtils.parseIntOrDefault(paramId, 0);
            PendingCall pendingCall = pending.get(id);
            if (pendingCall != null && pendingCall.callback != null) {
                pendingCall.callback.onResult2(result, pendingCall.tag);
            }
            pending.remove(id);
        }

    }
}
