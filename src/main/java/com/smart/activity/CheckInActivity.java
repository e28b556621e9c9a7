/*
 * Shows a check-in screen whose title, button label and button colour depend on the check-in type
 * from the intent, and fills in today's date and the current time whenever onUserChanged fires.
 * SubmitCheckInTask sends the type, label and location to the server off the main thread behind a
 * non-cancelable progress dialog. On success it refreshes the saved user for the go-to-work and
 * go-off-work types, shows the returned index, opens the work log route after going off work, and
 * finishes with RESULT_OK carrying the type.
 */
package com.smart.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils;
import com.smart.base.Router;
import com.smart.base.UserSession;
import com.smart.content.UpdateStausResultContent;
import com.smart.content.UserStatuListContent;
import com.smart.net.ServerApi;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public class CheckInActivity extends GroupsBaseActivity {

    private LinearLayout titleBarLeftBtn;
    private TextView titleText;
    private TextView timeDateText;
    private TextView timeHourText;
    private TextView locationText;
    private Button signButton;
    private String checkInType;
    private String buttonLabel;
    private String location;

    @Override
    public void onUserChanged(boolean isInTransaction) {
        refreshTimeDisplay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        checkInType = getIntent().getStringExtra("INTENT_CHECKIN_TYPE_KEY");
        // An empty type falls back to "34-checkin".
        if (checkInType.equals("")) {
            checkInType = "34-checkin";
        }

        restoreConnection();

        // Default result, so leaving by back or the title button reports RESULT_CANCELED; only a
        // successful submit replaces it.
        setResult(RESULT_CANCELED);
    }

    public void restoreConnection() {

        timeDateText = (TextView) findViewById(R.id.time_date);
        timeHourText = (TextView) findViewById(R.id.time_hour);
        locationText = (TextView) findViewById(R.id.location_text);
        signButton = (Button) findViewById(R.id.sign_btn);

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        titleBarLeftBtn = (LinearLayout) findViewById(
                R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("签到");

        // Go-off-work gets the "下班" label on a green button, go-to-work "上班" on blue, and every
        // other type, the default included, "签到" on blue; the same label is later sent to the
        // server.
        if ( checkInType.equals("31-go_off_work")) {
            buttonLabel = "下班";
            signButton.setBackgroundResource(R.drawable.green_color_btn_bg);
        } else if ( checkInType.equals("28-go_to_work") ) {
            buttonLabel = "上班";
            signButton.setBackgroundResource(R.drawable.blue_btn_bg);
        } else {
            buttonLabel = "签到";
            signButton.setBackgroundResource(R.drawable.blue_btn_bg);
        }

        signButton.setText(buttonLabel);


    }

    public void refreshTimeDisplay() {
        // The date line is today's date followed by the short weekday name for offset 0, that is
        // today.
        String dateString = CommonUtils.getTodayChineseDate()+" "+CommonUtils.getShortWeekdayOffset(0);
        String currentTime = CommonUtils.getCurrentTime();

        timeDateText.setText(dateString);
        timeHourText.setText(currentTime);
    }

    public class SubmitCheckInTask extends AsyncTask<Void,Void,Void> {

        /**
         * Written on the background thread in doInBackground and read in onPostExecute, which
         * AsyncTask runs on the main thread afterwards.
         */
        UpdateStausResultContent submitResult;
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Lat, lng and the remaining fields are sent as empty strings, and location as
            // whatever the field holds.
            submitResult = ServerApi.submitUserStatu(currentUser.getId(),currentUser.getToken(),checkInType,buttonLabel,location,"","","");

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.createTitledDialog(CheckInActivity.this, "提交中...");
            // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.cancel();
            if (CommonUtils.checkResponseSuccess(submitResult, CheckInActivity.this, false)) {
                UserStatuListContent.UserStatus userStatus;

                if (checkInType.equals("31-go_off_work")) {
                    UserSession.refreshSavedUser(CheckInActivity.this);
                } else {
                    userStatus = new UserStatuListContent.UserStatus();
                    userStatus.setType(checkInType);
                    userStatus.setContent(buttonLabel);
                    userStatus.setLocation(location);
                    userStatus.setLat("");
                    userStatus.setLng("");
                    DateTime dateTime = DateTime.now(TimeZone.getDefault());
                    String date = dateTime.format("YYYY-MM-DD hh:mm:ss");
                    userStatus.setCreated(date);

                }


                // The toast appears only when the server returned data with a non-empty index, and
                // only for the go-to-work and go-off-work types.
                if (submitResult.getData() != null &&
                        !submitResult.getData().getIndex().equals("")) {
                    if (checkInType.equals("31-go_off_work")) {
                        CommonUtils.showToast("今天你第"+submitResult.getData().getIndex()+"下班",
                                10);
                    } else if (checkInType.equals("28-go_to_work")) {
                        CommonUtils.showToast("今天你第"+submitResult.getData().getIndex()+"上班",
                                10);
                    }
                }

                if (checkInType.equals("28-go_to_work")) {
                    UserSession.refreshSavedUser(CheckInActivity.this);
                }

                if (checkInType.equals("31-go_off_work")) {
                    // After going off work this opens the log detail route for the current user
                    // with both trailing parts set to 0.
                    Router.getInstance().open("log/detail/" + currentUser.getId() + "/" + 0 + "/" + 0);
                }

                Intent intent = new Intent();
                intent.putExtra("INTENT_CHECKIN_TYPE_KEY",checkInType);
                setResult(RESULT_OK,intent);
                // The result is set before finishing, so the caller receives RESULT_OK with the
                // type under INTENT_CHECKIN_TYPE_KEY.
                IKanApplication.finishActivityDelayed(CheckInActivity.this);
            }
        }
    }
}
