/*
 * Shows a payment-method chooser for one order, whose order number, level, subject, day count and
 * price arrive as Intent string extras in onCreate. restoreConnection wires up the title bar, the
 * Alipay, WeChat and bank rows, and two customer-service rows. The Alipay outcome comes back
 * through the helper's callback, while the WeChat outcome arrives later through onBroadcastEvent.
 * Either success sets RESULT_OK and closes the screen, so the caller sees RESULT_CANCELED unless a
 * payment succeeded.
 */
package com.smart.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.android.pay.a_2;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.ai.wxapi.WechatPayHelper;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.content.GroupFileListContent;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class ChoosePaymentActivity extends GroupsBaseActivity {

    /**
     * Payment parameters copied from the launching Intent; each stays null when its extra is
     * absent, because getStringExtra returns null for a missing key.
     */
    private String dayNum;
    private String price;
    private String level;
    private String subject;
    private String orderId;
    private RelativeLayout alipayLayout;
    private RelativeLayout bankLayout;
    private RelativeLayout wechatLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 支付参数 - 订单号 级别 商品名称 商品天数 价格
        orderId = getIntent().getStringExtra("INTENT_PAYMENT_ORDER_KEY");
        level = getIntent().getStringExtra("INTENT_PAYMENT_LEVEL_KEY");
        subject = getIntent().getStringExtra("INTENT_PAYMENT_SUBJECT_KEY");
        dayNum = getIntent().getStringExtra("INTENT_PAYMENT_DAYNUM_KEY");
        price = getIntent().getStringExtra("INTENT_PAYMENT_PRICE_KEY");

        setContentView(R.layout.activity_choose_payment);

        /**************************  初始化控件 ************************/
        restoreConnection();

        // This runs before any click, so leaving by the back key or the title-bar button reports
        // RESULT_CANCELED; only a successful payment replaces it with RESULT_OK.
        setResult(RESULT_CANCELED); // 默认退出本窗口时为取消
    }

    public void restoreConnection() {

        /*********** 标题栏  **********/
        final LinearLayout backLayout = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        backLayout.setOnClickListener(new View.OnClickListener() { // 标题栏  - 返回
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final TextView titleTv = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleTv.setText("选择支付方式");

        /************************************* 初始化控件 ************************************/
        alipayLayout = (RelativeLayout) findViewById(R.id.payment_alipay);
        alipayLayout.setOnClickListener(new View.OnClickListener() { // 支付

            @Override
            public void onClick(View view) {
                payWithAlipay();
            }
        });

        wechatLayout = (RelativeLayout) findViewById(R.id.payment_wechat);
        wechatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                payWithWechat();
            }
        });

        bankLayout = (RelativeLayout) findViewById(R.id.payment_bank);
        bankLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ActivityNavigator.startPaymentBank(ChoosePaymentActivity.this);
            }
        });

        final LinearLayout moreFeedbackLayout = (LinearLayout) findViewById(R.id.more_service_root);
        moreFeedbackLayout.setOnClickListener(new View.OnClickListener() { // 客服小梦
                    @Override
                    public void onClick(View v) {
                        // The chat opens only when the signed-in user's id differs from the fixed
                        // service account id, so that account never opens a chat with itself.
                        if (!GroupsBaseActivity.currentUser.getId().equals("52396ae0f5b787a72000000c")) {//不是小梦自己
                            ActivityNavigator.startUserChat(ChoosePaymentActivity.this, "52396ae0f5b787a72000000c",
                                    "客服小梦", "https://cdn.example/service-avatar.jpg",
                                    (GroupFileListContent.GroupFileContent) null, "");
                        }
                    }
                }
        );

        final LinearLayout dialLayout = (LinearLayout) findViewById(R.id.more_400_root);
        dialLayout.setOnClickListener(new View.OnClickListener() { // 客服电话

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001234567"));
                // The dial intent is started only if the permission check passes; otherwise the
                // click has no effect here.
                if (CommonUtils.checkCallPermission(ChoosePaymentActivity.this))
                    startActivity(intent);
            }
        });
    }

    /**
     * Sends the subject as both title and description. The callback here does nothing, so the
     * WeChat result is handled in onBroadcastEvent instead.
     */
    public void payWithWechat(){
        WechatPayHelper payHelper = new WechatPayHelper(this, new WechatPayHelper.PayCallback() {
            @Override
            public void onPayResult(boolean isSuc, String errMsg) {

            }
        });
        payHelper.startWxPay(subject, subject, price, orderId);
    }

    /**
     * Passes the same four arguments as the WeChat path to the a_2 helper; its callback gets a
     * success flag and an optional message, and a null message falls back to the generic failure
     * text.
     */
    public void payWithAlipay(){
        a_2 alipayHelper = new a_2(this, new a_2.a_3() {
            @Override
            public void a(boolean isSuc, String errMsg) {
                if (isSuc) {
                    // setResult is called before finish so that RESULT_OK is delivered when this
                    // activity closes.
                    setResult(RESULT_OK);
                    finish();
                    CommonUtils.showToast("支付成功", 10);
                } else {
                    CommonUtils.showToast(errMsg == null ? "支付失败" : errMsg, 10);
                }
            }
        });
        alipayHelper.a(subject, subject, price, orderId);
    }

    @Override
    public void onUserChanged(boolean isSessionChanged) {
        // 本窗口无需加载数据
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBroadcastEvent(int event, Object data) {
        super.onBroadcastEvent(event, data);
        // data is cast to BaseResp only for this event. errCode 0 counts as success and any other
        // code as failure, which shows a toast and leaves the screen open.
        if (event == 8) { // 微信支付结果
            BaseResp baseResp = (BaseResp) data;
            if (baseResp.errCode == 0) {
                setResult(RESULT_OK);
                finish();
                CommonUtils.showToast("支付成功", 10);
            } else {
                CommonUtils.showToast("支付失败", 10);
            }
        }
    }
}
