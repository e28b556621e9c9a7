/*
 * Evaluates JavaScript expressions in a hidden WebView and hands each result, formatted to one
 * decimal, to a callback. The singleton's WebView loads a page that defines autoCompute. compute
 * stores the callback under an id and loads a javascript: URL, and JavaScriptInterface.onResult
 * takes the id back and calls the stored callback. Calls made before the page finishes loading are
 * queued and replayed once it does.
 */
package com.smart.base;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tornero.ai.IKanApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class JSAutoCompute {

    public static interface ResultCallback {
        public void onResult2(String result, Object tag);
    }

    private static JSAutoCompute instance;

    private WebView webView;
    private int nextId;
    private HashMap<Integer, PendingCall> pending;
    private boolean pageLoaded;
    private ArrayList<String> queuedUrls = new ArrayList<String>();

    /**
     * Not synchronized. The first call creates the WebView, which Android expects on the main
     * thread.
     */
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
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first page-finished event replays the queue, so a later event does not
                // run the queued calls again.
                if (pageLoaded) {
                    return;
                }
                pageLoaded = true;
                for (String queued : queuedUrls) {
                    webView.loadUrl(queued);
                }
                queuedUrls.clear();
            }
        });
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

    /**
     * expr is inserted as script source and must be a JavaScript expression: '1/3' reports '0.3'
     * through toFixed(1), and a non-numeric value reports 'NaN'. The callback runs on the
     * WebView's JavaScript bridge thread.
     */
    public void compute(String expr, Object tag, ResultCallback callback) {
        PendingCall pendingCall = new PendingCall();
        pendingCall.tag = tag;
        pendingCall.callback = callback;
        synchronized (pending) {
            pending.put(nextId, pendingCall);
        }
        String method = "function(param){ var value=" + expr
                + "; var num = new Number(value);"
                + "      window.android.onResult('\'+num.toFixed(1),param); }";
        // nextId is read here before the increment below, so it matches the key stored above.
        String url = "javascript:autoCompute(" + nextId + "," + method + ")";
        if (pageLoaded) {
            webView.loadUrl(url);
        } else {
            queuedUrls.add(url);
        }
        nextId++;
    }

    private class PendingCall {
        public Object tag;
        public ResultCallback callback;
    }

    public class JavaScriptInterface {

        /**
         * Called from JavaScript on a bridge thread, which is why pending is locked. Removing the
         * entry makes each id answer once, and an id with no entry is ignored.
         */
        @JavascriptInterface
        public void onResult(String result, String callId) {
            int id = CommonUtils.parseIntOrDefault(callId, 0);
            PendingCall pendingCall;
            synchronized (pending) {
                pendingCall = pending.remove(id);
            }
            if (pendingCall != null && pendingCall.callback != null) {
                pendingCall.callback.onResult2(result, pendingCall.tag);
            }
        }

    }
}
