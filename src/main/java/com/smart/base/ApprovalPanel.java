/*
 * Builds a vertical strip of action buttons inside a given container for the current approval step
 * of a module, and shows them only when the signed-in user must handle that step. Each operation
 * code gets one button: code "7" submits at once, "10" asks for confirmation and then submits, and
 * any other code opens an edit screen through ActivityNavigator. A submission sends the module id,
 * current position and operation code, shows progress while it runs, and on success hands the
 * updated data back with result code 63 and finishes the activity. Call bind after construction;
 * calling it again rebuilds the buttons.
 */
package com.smart.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.ExcelDetailContent;
import com.smart.request.RequestCallback;
import com.smart.request.SixArgRequest;

import java.util.ArrayList;

public class ApprovalPanel {
    private ExcelAppModuleContent module;
    private GroupsBaseActivity activity;
    private LinearLayout container;
    private LinearLayout buttonContainer;
    private int mode;

    public ApprovalPanel(GroupsBaseActivity activity, LinearLayout container, int mode) {
        this.activity = activity;
        this.container = container;
        // The strip is created once here and reused by every bind, which only empties and refills
        // it.
        this.buttonContainer = new LinearLayout(this.activity);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        this.mode = mode;
    }

    public void bind(ExcelAppModuleContent module) {
        this.module = module;
        // Clearing the old buttons and detaching the strip before adding it again keeps repeated
        // binds from stacking duplicate buttons or attaching the strip twice.
        buttonContainer.removeAllViews();
        container.removeView(buttonContainer);
        container.addView(buttonContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The current block is found from the module's current position; it is only used inside
        // the check below.
        ExcelAppModuleContent.ExcelAppApproverItem curBlock = this.module.findBlockById(this.module.getCurr_pos());
        // When the user does not have to handle the current block, no buttons are added and the
        // strip stays empty.
        if (this.module.isUserNeedHandleCurBlock(GroupsBaseActivity.currentUser.getId())) {
            ArrayList<String> operations = curBlock.getShowShenpiOperation();
            for (int i = 0; i < operations.size(); i++) {
                Button btn;
                final String operation = operations.get(i);
                // createOperationButton has already appended the button's row to the strip, so
                // rows appear in the same order as the operation list.
                btn = createOperationButton();
                // Code "7" is always blue and submits straight away, with no confirmation and no
                // edit screen.
                if (operation.equals("7")) {
                    String operationName = curBlock.getOperationName(module, curBlock.getTitle(), operation);
                    btn.setBackgroundResource(R.drawable.btn_round_blue);
                    btn.setText(operationName);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitOperation("7");
                        }
                    });
                } else {
                    btn.setText(curBlock.getOperationName(module, curBlock.getTitle(), operation));
                    // The colour comes from applyButtonStyle. For example, "10" turns red and "3"
                    // turns orange.
                    applyButtonStyle(operation, btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // "10" 为归档，需要先确认
                            if (operation.equals("10")) {
                                showArchiveConfirm();
                            } else {
                                ActivityNavigator.startCustomFlowEdit(activity, module, operation);
                            }
                        }
                    });
                }
            }
        }
    }

    private void showArchiveConfirm() {
        // Only the positive button submits; the negative button just closes the dialog.
        DialogUtils2.createTitledDialog(activity, "确定归档?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submitOperation("10");
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).create().show();
    }

    private void submitOperation(String operation) {
        // The last three request arguments are always empty strings for these direct submissions.
        SixArgRequest request = new SixArgRequest(module.getId(), module.getCurr_pos(), operation, "", "", "");
        request.setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                // Progress is dismissed before the success check, so it also closes when the
                // response reports failure.
                activity.dismissProgress();
                ExcelDetailContent c = (ExcelDetailContent) content;
                // Only on success does the panel show a toast, put the returned data into the
                // result intent and finish. On failure the activity stays open.
                if (CommonUtils.checkResponseSuccess(c, activity, false)) {
                    CommonUtils.showToast("处理成功", 10);
                    Intent i = new Intent();
                    i.putExtra("INTENT_EXCEL_APP_CONTENT", c.getData());
                    activity.setResult(63, i);
                    activity.finish();
                }
            }

            @Override
            public void onStart() {
                activity.showSubmitProgress();
            }
        });
        request.execute2();
    }

    private Button createOperationButton() {
        // The row is inflated with no parent, so the add call below supplies its size: full width
        // and wrap-content height.
        View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_btn_item, null);
        Button btn = (Button) view.findViewById(R.id.operate_btn);
        buttonContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return btn;
    }

    /**
     * Codes "3", "8" and "9" give orange, "10" gives red and every other code gives blue. For
     * example, "8" is orange and "5" is blue.
     */
    private void applyButtonStyle(String operation, Button btn) {
        if (operation.equals("3")
            || operation.equals("8")
            || operation.equals("9")) {
            btn.setBackgroundResource(R.drawable.btn_round_orange);
        } else if (operation.equals("10")) {
            btn.setBackgroundResource(R.drawable.btn_round_red);
        } else {
            btn.setBackgroundResource(R.drawable.btn_round_blue);
        }
    }
}
