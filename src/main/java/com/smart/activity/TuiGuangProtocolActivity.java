/*
 * Shows a promotion agreement page in a WebView, with Disagree and Agree buttons in the title bar.
 * Both intent extras are read before restoreConnection because showAgree decides whether the agree
 * button appears. Agreeing stores the link passed in the intent through UserSession, opens the
 * share screen and closes this one; without showAgree only a Back button remains.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.UserSession;

public class TuiGuangProtocolActivity extends GroupsBaseActivity {
    private LinearLayout leftBtn;
    private TextView leftText;
    private LinearLayout rightBtn;
    private TextView rightText;

    private boolean showAgree = false;
    private String protocolUrl;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAgree = getIntent().getBooleanExtra("INTENT_TUIGUANG_SHOW_AGREE_KEY", false);
        // Used only when the user agrees; the WebView does not load this value.
        protocolUrl = getIntent().getStringExtra("INTENT_TUIGUANG_URL_KEY");
        setContentView(R.layout.activity_tuiguang_protocol);

        restoreConnection();
    }

    public void restoreConnection() {
        leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        leftText.setText("不同意");

        rightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserSession.setTuiguangLink(protocolUrl);
                ActivityNavigator.startTuiGuangShare(TuiGuangProtocolActivity.this);
                finish();
            }
        });
        rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightText.setText("同意");

        // Read-only mode: the agree button is hidden, and the left button, which only finishes, is
        // relabelled Back.
        if (!showAgree) {
            rightBtn.setVisibility(View.GONE);
            leftText.setText("返回");
        }

        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true); //开启脚本支持
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setBlockNetworkImage(false);
        // Loads a fixed page whatever protocolUrl holds.
        webView.loadUrl("https://www.promo-site.example/promo.html");
    }

    @Override
    public void onUserChanged(boolean isLogoutAction) {

    }
}
