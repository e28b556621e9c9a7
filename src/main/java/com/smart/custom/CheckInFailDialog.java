/*
 * Shows a centred, cancelable dialog after a failed check-in with the given message and buttons to
 * relocate, take a photo or check in at the current position; the last button is shown only when
 * allowAtPosition is true. The constructor stores its arguments and then builds the views, so the
 * message and flag must be passed in up front, and changing the fields later does not refresh the
 * layout. Each action button closes the dialog and then calls the matching listener method, but
 * does nothing at all when no listener was given. The cancel button only closes the dialog.
 */
package com.smart.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;

public class CheckInFailDialog extends Dialog{
    private RelativeLayout takePhotoButton;
    private RelativeLayout atPositionButton;
    private RelativeLayout relocationButton;
    private RelativeLayout cancelButton;
    private TextView failText;
    private Window window = null;
    private GroupsBaseActivity activity;
    private CheckInFailDialog.CheckInFailListener listener;
    private boolean allowAtPosition;
    private String text;

    public interface CheckInFailListener{
        void onRelocate();
        void onTakePhoto();
        void onAtThisPosition();
    }

    public CheckInFailDialog(GroupsBaseActivity activity, CheckInFailListener listener,String text,boolean allowAtPosition){
        super(activity, R.style.dialog);
        this.activity = activity;
        this.listener = listener;
        this.text = text;
        this.allowAtPosition = allowAtPosition;
        // setupViews reads text and allowAtPosition, so both fields are assigned before it runs.
        setupViews();
    }

    private void setupViews() {
        window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);

        // Width is the value CommonUtils.getScreenWidthMinusDp gives for 0, times 0.9 and
        // truncated to int, so 1080 becomes 972. Height is fixed at 240 dp converted to pixels.
        lp.width = (int) (CommonUtils.getScreenWidthMinusDp((Context) activity, 0) * 0.9f);
        lp.height = CommonUtils.dpToPx(240.0F);
        window.setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Every findViewById call below depends on this content view being set first.
        setContentView(R.layout.dialog_company_check_in_fail);
        failText = (TextView)findViewById(R.id.check_in_fail_text);
        failText.setText(text);
        relocationButton = (RelativeLayout)findViewById(R.id.check_in_relocation);
        relocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    // The dialog is closed before the listener runs. With a null listener the tap
                    // is ignored and the dialog stays open.
                    CheckInFailDialog.this.dismiss();
                    listener.onRelocate();
                }
            }
        });
        takePhotoButton = (RelativeLayout)findViewById(R.id.check_in_take_a_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    CheckInFailDialog.this.dismiss();
                    listener.onTakePhoto();
                }
            }
        });
        atPositionButton = (RelativeLayout)findViewById(R.id.check_in_at_this_position);
        atPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    CheckInFailDialog.this.dismiss();
                    listener.onAtThisPosition();
                }
            }
        });
        // GONE rather than INVISIBLE, so the hidden row takes no layout space. The window height
        // stays at 240 dp either way.
        if(!allowAtPosition){
            atPositionButton.setVisibility(View.GONE);
        }else {
            atPositionButton.setVisibility(View.VISIBLE);
        }
        cancelButton = (RelativeLayout)findViewById(R.id.check_in_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No listener method fires here, the same as when the dialog is cancelled by back
                // or by tapping outside.
                CheckInFailDialog.this.dismiss();
            }
        });
    }

}
