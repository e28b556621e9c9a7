/*
 * Shows a check-in photo in one of two modes, chosen by refreshDetail when onUserChanged fires.
 * With a local photo path and submit data it previews the new photo and lets the user add a remark
 * and save; with only an existing check-in item it shows that item's stored photo and remark
 * read-only; with neither it finishes. Saving uploads the photo through FileUploader, copies the
 * returned file onto the submit data and sends it with CheckinSubmitTask. On success the server's
 * check-in data goes back with RESULT_OK and the submitted item is saved in ChatDataManager.
 */
package com.smart.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.base.ImageCache;
import com.smart.content.BaseContent;
import com.smart.content.CheckinContent;
import com.smart.content.CheckinListContent;
import com.smart.content.FileItemContent;
import com.smart.request.CheckinSubmitTask;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CheckInWithPhotoActivity extends GroupsBaseActivity {

    private TextView titleText;
    private TextView titleRightText;
    private LinearLayout titleBarLeftBtn;
    private LinearLayout titleBarRightBtn;
    private ImageView photoImage;
    private EditText remarkEdit;
    private ScrollView detailRoot;
    private TextView detailText;
    private LinearLayout remarkRoot;
    private String photoPath;
    private CheckinListContent.CheckinItemContent submitData;
    private CheckinListContent.CheckinItemContent checkinItem;

    /**
     * Non-null while a submit request is in flight; submitCheckin starts one only when this is
     * null and onComplete resets it, so at most one submit runs at a time.
     */
    private CheckinSubmitTask submitter = null;

    @Override
    public void onUserChanged(boolean isInTransaction) {
        refreshDetail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_with_photo);
        photoPath = getIntent().getStringExtra("INTENT_CHECK_IN_PHOTO_PATH_KEY");
        checkinItem = (CheckinListContent.CheckinItemContent) getIntent().getSerializableExtra("INTENT_CHECK_IN_ITEM_KEY");
        submitData = (CheckinListContent.CheckinItemContent) getIntent().getSerializableExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY");
        restoreConnection();
    }

    private void restoreConnection() {
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("返回");
        titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        titleRightText.setText("保存");

        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        titleBarRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed remark is stored on the submit data before the upload, so it travels
                // with the check-in once the file id is added.
                String remark = remarkEdit.getText().toString().trim();
                submitData.setRemark(remark);
                uploadPhoto();
            }
        });

        photoImage = (ImageView) findViewById(R.id.check_in_photo_img);
        remarkEdit = (EditText) findViewById(R.id.check_in_photo_remark_edit);
        detailRoot = (ScrollView) findViewById(R.id.check_in_photo_detail_root);
        detailText = (TextView) findViewById(R.id.check_in_photo_detail);
        remarkRoot = (LinearLayout) findViewById(R.id.check_in_photo_remark_root);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)photoImage.getLayoutParams();
        // The photo gets the screen height figure less the status bar and 50 dp; e.g. 1920 px with
        // a 72 px status bar at density 3 gives 1920 - 72 - 150 = 1698 px.
        params.height = CommonUtils.getScreenHeightMinusDp((Context) this, 0)-CommonUtils.getStatusBarHeight(this)- CommonUtils.dpToPx(50.0F);
        photoImage.setLayoutParams(params);
    }

    private void uploadPhoto() {
        ArrayList<FileItemContent> list = new ArrayList<>();
        list.add(buildPhotoFileItem());
        new FileUploader(list, new FileUploader.UploadListener() {
            @Override
            public void onUploadStart() {
                showSubmitProgress();
            }

            @Override
            public void onUploadSuccess(ArrayList<FileItemContent> fileItemList) {
                // Only the first uploaded item is used; its file object and id are copied onto the
                // submit data before submitting.
                if (!fileItemList.isEmpty()) {
                    submitData.setFile(fileItemList.get(0));
                    submitData.setFile_id(fileItemList.get(0).getFile_id());
                    submitCheckin();
                } else {
                    CommonUtils.showToast("打卡失败", 10);
                }
            }

            @Override
            public void onUploadFailed() {
                // On upload failure the progress is closed and a failure toast shown; the check-in
                // is not submitted.
                dismissProgress();
                CommonUtils.showToast("打卡失败", 10);
            }
        }).start();
    }

    private void refreshDetail() {
        // Preview mode needs a non-empty photo path and submit data; the detail text is hidden and
        // the local file is decoded into the image view.
        if (photoPath != null && !photoPath.equals("") && submitData != null) {
            detailRoot.setVisibility(View.GONE);
            photoImage.setImageBitmap(ImageCache.loadBitmap(photoPath));
        } else if (checkinItem != null) {
            // Read-only mode hides the remark input and the save button; the stored image is
            // loaded from its URL only when the item has a file.
            remarkRoot.setVisibility(View.GONE);
            titleBarRightBtn.setVisibility(View.GONE);
            if (checkinItem.getFile() != null) {
                ImageLoader.getInstance().displayImage(checkinItem.getFile().getFile_url(), photoImage, null, resourceHolder);
            }
            detailText.setText(checkinItem.getRemark());
        } else {
            // With neither a photo to submit nor an item to show, the screen closes.
            finish();
        }
    }

    private FileItemContent buildPhotoFileItem () {
        FileItemContent item = new FileItemContent();
        item.setFile_path(photoPath);
        item.setType("1");

        return item;
    }

    private void submitCheckin() {
        if (submitter == null) {
            submitter = new CheckinSubmitTask(submitData);
            submitter.setListener(new RequestCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(BaseContent content) {
                    dismissProgress();
                    submitter = null;
                    // On success the server's returned check-in data goes back to the caller,
                    // while the local submit data is what gets saved in ChatDataManager.
                    if (CommonUtils.checkResponseSuccess(content, CheckInWithPhotoActivity.this, false)) {
                        CommonUtils.showToast("打卡成功", 10);
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_CHECK_IN_SUBMIT_DATA_KEY", ((CheckinContent) content).getData());
                        setResult(RESULT_OK, intent);

                        ChatDataManager.getInstance().saveCheckinItem(submitData);

                        finish();
                    } else {
                        CommonUtils.showToast("打卡失败", 10);
                    }
                }
            });
            submitter.execute2();
        }
    }
}
