/*
 * Shows the promotion screen: the user's avatar, two fixed hint texts and a personal promotion
 * link fetched from the server. onCreate binds the views in restoreConnection, then starts
 * LoadTuiGuangTask, which keeps the content hidden behind a loading view until the response
 * arrives. On success the link is shown; on failure the activity finishes after a delay. The join
 * button hands the displayed link to the protocol screen and closes this one.
 */
package com.smart.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.content.TuiGuangContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LoadingView;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

public class TuiGuangActivity extends GroupsBaseActivity {
    private LinearLayout leftBtn;
    private TextView leftText;
    private TextView linkText = null;

    private RelativeLayout rootLayout  = null;
    private LoadingView loadingView = null;

    private RelativeLayout joinBtn;

    private CircleAvatar avatar;
    private TextView hint1Text;
    private TextView hint2Text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuiguang);

        // Must run before the task starts, because onPreExecute already uses loadingView and
        // rootLayout.
        restoreConnection();

        LoadTuiGuangTask t = new LoadTuiGuangTask();
        t.executeOnExecutor(BaseRequest.executor);
    }

    public class LoadTuiGuangTask extends AsyncTask<Void, Void, Void> {
        TuiGuangContent data;

        /**
         * Runs off the main thread; the response is kept in data so onInfoLoaded can read it.
         */
        protected Void fetchTuiGuangInfo(Void... params) {
            data = ServerApi.getPromoUrl(currentUser.getId(), currentUser.getToken());

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchTuiGuangInfo(params);
        }

        @Override
        protected void onPreExecute() {
            // The content stays hidden while loading, so the link field is never shown before the
            // server value arrives.
            loadingView.setVisibility(View.VISIBLE);
            rootLayout.setVisibility(View.INVISIBLE);

            super.onPreExecute();
        }

        protected void onInfoLoaded(Void resultX) {
            // The loading view is swapped for the content only on success; otherwise the content
            // stays hidden until the delayed finish.
            if (CommonUtils.checkResponseSuccess(data, TuiGuangActivity.this, false)) {
                loadingView.setVisibility(View.INVISIBLE);
                rootLayout.setVisibility(View.VISIBLE);

                linkText.setText(data.getData());
            } else {
                IKanApplication.finishActivityDelayed(TuiGuangActivity.this);
            }
            super.onPostExecute(resultX);
        }

        @Override
        protected void onPostExecute(Void result) {
            onInfoLoaded(result);
        }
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
        leftText.setText("Lumora推广计划");

        joinBtn = (RelativeLayout) findViewById(R.id.tuiguang_join_btn);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes the text linkText shows at tap time, which holds the server link only
                // after a successful load.
                ActivityNavigator.startTuiGuangProtocol(TuiGuangActivity.this, TuiGuangActivity.this.linkText.getText().toString(), true);
                finish();
            }
        });

        linkText = (TextView) findViewById(R.id.tuiguang_link);

        loadingView = (LoadingView) findViewById(R.id.wait_loading);
        rootLayout = (RelativeLayout) findViewById(R.id.tuiguang_root);

        avatar = (CircleAvatar) findViewById(R.id.tuiguang_avatar);
        ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatar, DefaultBitmaps.getTransparent(), resourceHolder);

        hint2Text = (TextView) findViewById(R.id.tuiguang_hint2);
        // Html.fromHtml turns the b tags in both hints into bold spans.
        hint2Text.setText(Html.fromHtml("你将获该组织的首月使用费作为奖励。<b>单笔最低90元 ，最高6750元，累计上不封顶。</b>"));
        hint1Text = (TextView) findViewById(R.id.tuiguang_hint1);
        hint1Text.setText(Html.fromHtml("通过你的专属推广链接注册的新组织在首次充值时，将在既有的官方折扣的基础上<b>额外获得10%的折扣优惠</b>"));
    }

    @Override
    public void onUserChanged(boolean isLogoutAction) {

    }
}
