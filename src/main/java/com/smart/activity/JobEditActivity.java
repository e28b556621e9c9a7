/*
 * Shows a task's title and rich-text body in a RichEditor, lets the user format it, insert
 * uploaded images and save, then hands the edited data back to the caller. onCreate runs initData,
 * which reads the intent extras, then restoreConnection, which pairs resource URLs with lengths,
 * and only then inflates the layout for initViews. Editor callbacks keep jobContent and
 * richContent in step with what is typed, and decoration changes light up popup buttons through
 * allButtons and the two icon arrays, which share one index. Saving goes through
 * suspendConnection. After 200 ms it either finishes with result code 4 when jobId is empty or
 * calls submitJob, which runs a CreateAndModifyTask. Camera or album images pass through
 * startUpload, FileUploader and one UploadTask per file, and each result is inserted into the
 * editor.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.CreateAndModifyTask;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.BaseContent;
import com.smart.content.FileItemContent;
import com.smart.content.JobListContent;
import com.smart.custom.KeyboardLayout;
import com.smart.custom.TaskEditChoiceDialog;
import com.smart.custom.richeditor.RichEditor;
import com.smart.request.BaseRequest;
import com.smart.request.FileUploader;
import com.smart.request.RequestCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One onClick serves both the five toolbar buttons and the twelve popup format buttons and
 * dispatches on view id. The a_3 interface is met by the two a(...) methods near the end.
 */
public class JobEditActivity extends GroupsBaseActivity implements View.OnClickListener,
        com.github.danielnilsson9.colorpickerview.a.a_2.a_3 {
    /**
     * When jobId is empty, suspendConnection returns the data to the caller instead of submitting
     * it. jobContent holds the title line and is kept current by onTitleChange.
     */
    private String jobId, jobContent;//传递进来的

    //图片
    private ArrayList<CreateAndModifyTask.FileContent> fileContents = new ArrayList<>();// 传给后台的fileContent
    /**
     * These are parallel lists: entry i of each belongs to the same resource. initData replaces a
     * missing list with an empty one, and restoreConnection pads the lengths so both lists have
     * the same size.
     */
    private ArrayList<String> resourceUrls, resourceLengths;// 传递进来的

    /**
     * openCamera sets photoPath and the camera branch of onActivityResult reads it. A cycleEnable
     * of "1" makes the save path ask for a cycle choice. In submitJob, groupId23 takes precedence
     * over anotherUserId when the request target is chosen.
     */
    private String photoPath = "", cycleEnable = "", groupId23 = "", anotherUserId = "";//传递进来的
    private RichEditor editor;
    private HorizontalScrollView toolbarScroll;
    private Handler handler;
    /**
     * updateButtonStates sets headingActive whenever the caret's decorations include H2, and the
     * heading button consumes it and clears it. isUpdate switches the title bar mode and the "1"
     * flag passed to setContent and insertCheckbox.
     */
    private boolean headingActive = false, isUpdate;

    //标题
    private LinearLayout groupsTitleBarRightBtn;
    /**
     * The text of this view also serves as the edit state: "编辑" means read-only view mode and "保存"
     * means editing, which the right-button and checkbox listeners test.
     */
    private TextView groupsTitleBarRightText;
    private LinearLayout groupsTitleBarLeftBtn;
    private TextView groupsTitleBarLeftText;
    /**
     * Created once by initFormatPopup. It shows either the text buttons or the alignment/list
     * buttons depending on panelMode, and closes when the keyboard listener reports state -2.
     */
    private PopupWindow formatPopup;
    private ImageButton subActionBold, subActionItalic, subActionUnderline, subActionStrikeThrough, subActionHeading,
            subActionRemoveFormat;
    private LinearLayout linridtionTopInclude;
    private ImageButton subActionAlignLeft, subActionAlignCenter, subActionAlignRight, subActionInsertCheckbox,
            subActionBullets, subActionNumbers;
    private ImageButton actionFont, actionParagraph, actionInsertImage, actionUndo, actionRedo;

    //顺序与 allButtons 中按钮的顺序一致
    private int[] normalIconIds = new int[]{R.drawable.fwb_bold_btn_n_3x, R.drawable.fwb_italic_btn_n_3x,
            R.drawable.fwb_underline_btn_n_3x, R.drawable.fwb_delete_btn_n_3x, R.drawable.fwb_heading_btn_n_3x,
            R.drawable.fwb_eraser_btn_n_3x, R.drawable.fwb_left_btn_n_3x, R.drawable.fwb_middle_btn_n_3x,
            R.drawable.fwb_right_btn_n_3x, R.drawable.fwb_checkbox_btn_n_3x, R.drawable.fwb_list_btn_n_3x,
            R.drawable.fwb_list1_btn_n_3x};
    /**
     * Same index layout as normalIconIds, so updateButtonStates can swap normalIconIds[i] for
     * pressedIconIds[i] on the same button.
     */
    private int[] pressedIconIds = new int[]{R.drawable.fwb_bold_btn_p_3x, R.drawable.fwb_italic_btn_p_3x,
            R.drawable.fwb_underline_btn_p_3x, R.drawable.fwb_delete_btn_p_3x, R.drawable.fwb_heading_btn_p_3x,
            R.drawable.fwb_eraser_btn_p_3x, R.drawable.fwb_left_btn_p_3x, R.drawable.fwb_middle_btn_p_3x,
            R.drawable.fwb_right_btn_p_3x, R.drawable.fwb_checkbox_btn_p_3x, R.drawable.fwb_list_btn_p_3x,
            R.drawable.fwb_list1_btn_p_3x};
    /**
     * Filled once by bindFormatButtons with the text buttons first and the alignment buttons
     * second, giving 12 entries whose positions must match the icon arrays.
     */
    private ArrayList<ImageButton> allButtons = new ArrayList<ImageButton>();
    private ArrayList<ImageButton> textButtons = new ArrayList<ImageButton>();
    private ArrayList<ImageButton> alignButtons = new ArrayList<>();
    private KeyboardLayout mainContent = null;

    /**
     * initData must run before restoreConnection because restoreConnection reads the URL and
     * length lists that initData makes non-null. initViews must follow setContentView because it
     * looks up views from that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        restoreConnection();
        // 初始化Activity
        setContentView(R.layout.activity_job_edit);
        initViews();
    }

    //初始化数据
    private String richContent;

    /**
     * Only jobContent, resourceUrls and resourceLengths get non-null defaults; the other strings
     * are stored exactly as getStringExtra returns them.
     */
    private void initData() {
        // 获取传递参数
        jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");
        jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
        cycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
        richContent = getIntent().getStringExtra("INTENT_CONTENT_RICH_KEY");
        isUpdate = getIntent().getBooleanExtra("INTENT_JOB_UPDATE_ROOT_KEY", false);
        if (jobContent == null) {
            jobContent = "";
        }
        resourceUrls = getIntent().getStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY");
        groupId23 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
        anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
        if (resourceUrls == null) {
            resourceUrls = new ArrayList<>();
        }
        resourceLengths = getIntent().getStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY");
        if (resourceLengths == null) {
            resourceLengths = new ArrayList<>();
        }
    }

    // 根据资源地址和长度重建提交用的文件列表，长度不匹配时全部记为"0"
    public void restoreConnection() {
        // Clearing first means a second call rebuilds the list instead of appending duplicates.
        fileContents.clear();
        // Example: 3 URLs with 2 lengths makes resourceLengths become ["0","0","0"], so get(i) in
        // the loop below stays in range. The padded list is also the one later put into result
        // intents.
        if (resourceUrls.size() != resourceLengths.size()) {
            resourceLengths.clear();
            for (int i = 0; i < resourceUrls.size(); i++) {
                resourceLengths.add("0");
            }
        }
        for (int i = 0; i < resourceUrls.size(); i++) {
            fileContents.add(new CreateAndModifyTask.FileContent(resourceUrls.get(i), resourceLengths.get(i)));
        }
    }

    //初始化所有view
    public void initViews() {
        // Expects initData and setContentView to have run: it reads richContent, jobContent and
        // isUpdate and looks up views from the inflated layout.
        editor = (RichEditor) findViewById(R.id.editor);
        editor.setEditorFontSize(15);
        editor.setEditorTitleFontSize(18);
        editor.setEditorFontColor(0x333333);
        editor.setPadding(10, 10, 10, 10);
        // With no rich body supplied, both title and body are derived from the same original plain
        // text: the title via CommonUtils.getFirstNonBlankLine and the body via
        // CommonUtils.joinLinesWithBreaks. Both branches then load the editor the same way.
        if (richContent == null || richContent.equals("")) {
            // 初始化内容
            String content = jobContent;
            jobContent = CommonUtils.getFirstNonBlankLine(content);
            richContent = CommonUtils.joinLinesWithBreaks(content);

            editor.setTitle(jobContent);
            // The "1" flag is passed only when isUpdate is true, and the same rule is used by
            // every setContent call and by insertCheckbox so content is loaded consistently.
            editor.setContent(richContent, isUpdate ? "1" : "");
        } else {
            editor.setTitle(jobContent);
            editor.setContent(richContent, isUpdate ? "1" : "");
        }
        // In view mode for an existing job (jobId non-empty and the title bar not showing "保存"),
        // toggling a checkbox saves at once with active false, so the activity stays open after
        // the save.
        editor.setOnCheckBoxOnClickListener(new RichEditor.OnCheckBoxClickListener() {
            @Override
            public void onCheckBoxClick() {
                if (!jobId.equals("") && !groupsTitleBarRightText.getText().toString().equals("保存")) {
                    suspendConnection(false);
                }
            }
        });
        // Focus toggles the toolbar only while no format panel is open, so a showing popup does
        // not have its toolbar disabled; the popup's dismiss listener restores MODE_NONE.
        editor.setOnRichEditFocusChangeListener(new RichEditor.OnRichEditFocusChangeListener() {
            @Override
            public void onFocusChange(boolean hasFocus) {
                if (panelMode == MODE_NONE) {
                    setToolbarEnabled(hasFocus);
                }
            }

        });
        // Keeps the two fields current on every keystroke, because suspendConnection and submitJob
        // send these fields rather than querying the editor.
        editor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                richContent = text;
            }

            @Override
            public void onTitleChange(String content) {
                jobContent = content;
            }
        });
        editor.setOnDecorationChangeListener(new RichEditor.OnDecorationChangeListener() {
            @Override
            public void onDecorationChange(String text, List<RichEditor.Type> types) {
                Log.e("state", types.toString());
                updateButtonStates(types);
            }

        });
        toolbarScroll = (HorizontalScrollView) findViewById(R.id.job_rich_horiozntalscroll);

        groupsTitleBarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        // First tap in view mode switches to editing and shows the keyboard; the next tap saves
        // with active true. Saving is refused only when there are no resources and the title is
        // empty; the body is not checked.
        groupsTitleBarRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("编辑".equals(groupsTitleBarRightText.getText().toString())) {
                    groupsTitleBarRightText.setText("保存");
                    editor.setContentEditable(true);
                    CommonUtils.showKeyboardDelayed(topActivity, editor);
                } else {
                    //任务内容不能为空
                    if (resourceUrls.size() == 0 && (jobContent == null || jobContent.equals(""))) {
                        CommonUtils.showToast("任务内容不能为空", 10);
                    } else {
                        suspendConnection(true);
                    }
                }
            }
        });
        groupsTitleBarRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        groupsTitleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        // 显示标题栏和按钮
        if (isUpdate) {
            groupsTitleBarRightBtn.setVisibility(View.VISIBLE);
            groupsTitleBarRightText.setText("编辑");
            groupsTitleBarLeftText.setText("任务");
            editor.setPlaceholder("详细描述");
            editor.setContentEditable(false);
        } else {
            groupsTitleBarRightBtn.setVisibility(View.GONE);
            groupsTitleBarRightText.setVisibility(View.GONE);
            groupsTitleBarLeftText.setText("任务");
            editor.setPlaceholder("详细描述");
            toolbarScroll.setVisibility(View.GONE);
            editor.setContentEditable(false);
        }
        groupsTitleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        groupsTitleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JobEditActivity.this.finish();
            }
        });
        mainContent = (KeyboardLayout) findViewById(R.id.job_edit_root);
        mainContent.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            // -2 时关闭格式菜单
            @Override
            public void onKeyboardStateChanged(int state) {
                if (state == -2 && formatPopup != null && formatPopup.isShowing()) {
                    formatPopup.dismiss();
                }
            }
        });

        // The five toolbar buttons all route to this activity's onClick.
        actionRedo = (ImageButton) findViewById(R.id.action_redo);
        actionRedo.setOnClickListener(this);

        actionUndo = (ImageButton) findViewById(R.id.action_undo);
        actionUndo.setOnClickListener(this);

        actionInsertImage = (ImageButton) findViewById(R.id.action_insert_image);
        actionInsertImage.setOnClickListener(this);

        actionFont = (ImageButton) findViewById(R.id.action_font);
        actionFont.setOnClickListener(this);

        actionParagraph = (ImageButton) findViewById(R.id.action_paragraph);
        actionParagraph.setOnClickListener(this);

        // The popup must exist before any toolbar click can show it, and the toolbar starts
        // disabled until the editor reports focus.
        initFormatPopup();
        setToolbarEnabled(false);
    }

    /**
     * 收起键盘后保存：没有任务id时直接返回结果，否则提交到后台
     */
    private void suspendConnection(final boolean active) {
        // 收起软键盘
        editor.setInsertState();
        editor.needClearStyle();
        CommonUtils.hideKeyboard(this, editor);
        // The rest of the save runs on the UI thread 200 ms after the keyboard-hide call, posted
        // through the title-bar button.
        groupsTitleBarRightBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 如果jobid为空，不提交，直接返回数据
                if (jobId.equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_JOB_CONTENT_KEY", jobContent);
                    intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", resourceUrls);
                    intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", resourceLengths);
                    JobEditActivity.this.setResult(4, intent);
                    JobEditActivity.this.finish();
                    return;
                }
                // With cycles enabled, the index of the option tapped in the choice dialog becomes
                // the cycle string (for example the second option gives "1"); otherwise "0" is
                // sent.
                if (cycleEnable.equals("1")) {
                    TaskEditChoiceDialog.create2(JobEditActivity.this, false, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitJob("" + which, active);
                        }
                    }).show3();
                } else {
                    submitJob("0", active);
                }
            }
        }, 200L);
    }

    public void showRestoreDefaultDialog() {
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "确定恢复默认格式吗？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.clear();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 提交新任务或修改任务
     */
    public void submitJob(String cycle, final boolean active) {
        // Not cancelable by the user; the task's start() shows it and onFinish() cancels it.
        final ProgressDialog dialog = DialogUtils.createTitledDialog(this, "提交中...");
        dialog.setCancelable(false);
        String key = "";
        String anotherUserId = "";
        // The local anotherUserId holds the value for whichever key is chosen and shadows the
        // field, so the field is read through JobEditActivity.this. Example: groupId23 "g1" and
        // anotherUserId "u2" give key "from_group_id" with value "g1"; if both are empty, key and
        // value stay "".
        if (!groupId23.equals("")) {
            key = "from_group_id";
            anotherUserId = groupId23;
        } else if (!JobEditActivity.this.anotherUserId.equals("")) {
            key = "another_user_id";
            anotherUserId = JobEditActivity.this.anotherUserId;
        }

        // The title is passed through CommonUtils.htmlToPlainText while the body goes unchanged as
        // richContent.
        CreateAndModifyTask task = new CreateAndModifyTask(jobId, CommonUtils.htmlToPlainText(jobContent), richContent,
                cycle, key, anotherUserId, fileContents, new CreateAndModifyTask.TaskCallback() {
            @Override
            public void onFileUploadFailed(CreateAndModifyTask.FileContent item) {
            }

            @Override
            public void start() {
                dialog.show();
            }

            @Override
            public void onFinish() {
                dialog.cancel();
            }

            @Override
            public void onJobResult(JobListContent.JobItemContent item) {
                // The result carries the plain title, the resource URLs (already rewritten by any
                // onFileUploaded calls), the lengths and the rich body under result code 4.
                Intent intent = new Intent();
                intent.putExtra("INTENT_JOB_CONTENT_KEY", CommonUtils.htmlToPlainText(jobContent));
                intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_URL_KEY", resourceUrls);
                intent.putStringArrayListExtra("INTENT_JOB_RESOURCES_LENGTH_KEY", resourceLengths);
                intent.putExtra("INTENT_JOB_RICH_CONTENT_KEY", richContent);
                JobEditActivity.this.setResult(4, intent);

                // Only the title-bar save finishes the activity; a checkbox-triggered save leaves
                // it open and just reloads the editor below.
                if (active) {
                    IKanApplication.finishActivityDelayed(JobEditActivity.this);
                }
                editor.setContent(richContent, isUpdate ? "1" : "");
            }

            @Override
            public void onSubmitFailed(ArrayList<CreateAndModifyTask.FileContent> list) {
                // The editor is reloaded from the current richContent and the activity stays open
                // so the user can retry.
                editor.setContent(richContent, isUpdate ? "1" : "");
                CommonUtils.showToast("修改失败，请稍后重试", 10);
            }

            @Override
            public void onFileUploaded(String oldUrl, String newUrl) {
                // 用新地址替换资源列表中的旧地址
                int index = resourceUrls.indexOf(oldUrl);
                resourceUrls.set(index, newUrl);
            }
        });
        task.start();
    }

    @Override
    public void onUserChanged(boolean loggedIn) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 0 means no format panel is open. onClick sets 01 for the font panel and 02 for the paragraph
     * panel; these are octal literals equal to 1 and 2.
     */
    private static final int MODE_NONE = 0x00;
    private int panelMode = MODE_NONE;

    /**
     * Each button's tag is the RichEditor.Type it reflects, which updateButtonStates compares
     * against decoration types. Both the remove-format and insert-checkbox buttons carry UNDEFINE,
     * so an UNDEFINE decoration selects both.
     */
    private void bindFormatButtons(View view) {
        subActionBold = (ImageButton) view.findViewById(R.id.sub_action_bold);
        subActionBold.setTag(RichEditor.Type.BOLD);
        textButtons.add(subActionBold);
        subActionBold.setOnClickListener(this);

        subActionItalic = (ImageButton) view.findViewById(R.id.sub_action_italic);
        subActionItalic.setTag(RichEditor.Type.ITALIC);
        textButtons.add(subActionItalic);
        subActionItalic.setOnClickListener(this);

        subActionUnderline = (ImageButton) view.findViewById(R.id.sub_action_underline);
        subActionUnderline.setTag(RichEditor.Type.UNDERLINE);
        textButtons.add(subActionUnderline);
        subActionUnderline.setOnClickListener(this);

        subActionStrikeThrough = (ImageButton) view.findViewById(R.id.sub_action_strikethrough);
        subActionStrikeThrough.setTag(RichEditor.Type.STRIKETHROUGH);
        textButtons.add(subActionStrikeThrough);
        subActionStrikeThrough.setOnClickListener(this);

        subActionHeading = (ImageButton) view.findViewById(R.id.sub_action_heading2);
        subActionHeading.setTag(RichEditor.Type.H2);
        textButtons.add(subActionHeading);
        subActionHeading.setOnClickListener(this);

        subActionRemoveFormat = (ImageButton) view.findViewById(R.id.sub_action_removeformat);
        subActionRemoveFormat.setTag(RichEditor.Type.UNDEFINE);
        textButtons.add(subActionRemoveFormat);
        subActionRemoveFormat.setOnClickListener(this);

        subActionAlignLeft = (ImageButton) view.findViewById(R.id.sub_action_align_left);
        subActionAlignLeft.setTag(RichEditor.Type.JUSTIFYLEFT);
        alignButtons.add(subActionAlignLeft);
        subActionAlignLeft.setOnClickListener(this);

        subActionAlignCenter = (ImageButton) view.findViewById(R.id.sub_action_align_center);
        subActionAlignCenter.setTag(RichEditor.Type.JUSTIFYCENTER);
        alignButtons.add(subActionAlignCenter);
        subActionAlignCenter.setOnClickListener(this);

        subActionAlignRight = (ImageButton) view.findViewById(R.id.sub_action_align_right);
        subActionAlignRight.setTag(RichEditor.Type.JUSTIFYRIGHT);
        alignButtons.add(subActionAlignRight);
        subActionAlignRight.setOnClickListener(this);

        subActionInsertCheckbox = (ImageButton) view.findViewById(R.id.sub_action_insert_checkbox);
        subActionInsertCheckbox.setTag(RichEditor.Type.UNDEFINE);
        alignButtons.add(subActionInsertCheckbox);
        subActionInsertCheckbox.setOnClickListener(this);

        subActionBullets = (ImageButton) view.findViewById(R.id.sub_action_Bullets);
        subActionBullets.setTag(RichEditor.Type.UNORDEREDLIST);
        alignButtons.add(subActionBullets);
        subActionBullets.setOnClickListener(this);

        subActionNumbers = (ImageButton) view.findViewById(R.id.sub_action_Numbers);
        subActionNumbers.setTag(RichEditor.Type.ORDEREDLISTS);
        alignButtons.add(subActionNumbers);
        subActionNumbers.setOnClickListener(this);

        // This order (six text buttons, then six alignment buttons) fixes the index every icon
        // array lookup depends on.
        allButtons.addAll(textButtons);
        allButtons.addAll(alignButtons);
    }

    /**
     * The view is inflated without a parent because the PopupWindow hosts it. Because the popup is
     * not focusable, focus stays with the editor and its keyboard. A background drawable is set
     * alongside outside-touchability so taps outside can dismiss it.
     */
    private void initFormatPopup() {
        // 按钮菜单
        View formatPopupView = LayoutInflater.from(this).inflate(R.layout.richedit_btn_layout, null, false);
        bindFormatButtons(formatPopupView);
        formatPopup = new PopupWindow(formatPopupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        formatPopup.setFocusable(false);
        formatPopup.setOutsideTouchable(true);
        formatPopup.setBackgroundDrawable(new BitmapDrawable());
    }

    private void showFormatPopup(final View anchor) {
        // The listener is replaced on each show so the dismiss deselects whichever toolbar button
        // opened this popup and puts panelMode back to MODE_NONE.
        formatPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                panelMode = MODE_NONE;
            }
        });
        updateFormatButtonVisibility();
        // The popup is shown as a drop-down from the toolbar scroll view and shifted upward by 80
        // dp converted to pixels.
        formatPopup.showAsDropDown(toolbarScroll, 0, -CommonUtils.dpToPx(80.0F));
    }

    private void updateFormatButtonVisibility() {
        // Mode 1 shows the six text buttons and hides the six alignment ones, and mode 2 does the
        // reverse. In MODE_NONE every visibility is left as it was.
        if (panelMode == 01) { // font buttons
            for (View textButton : textButtons) {
                textButton.setVisibility(View.VISIBLE);
            }
            for (View alignButton : alignButtons) {
                alignButton.setVisibility(View.GONE);
            }
        } else if (panelMode == 02) { // paragraph buttons
            for (View textButton : textButtons) {
                textButton.setVisibility(View.GONE);
            }
            for (View alignButton : alignButtons) {
                alignButton.setVisibility(View.VISIBLE);
            }
        }
    }

    //处理所有按钮点击
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_font: {
                // panelMode must be set before showFormatPopup, because the popup picks which
                // button group to show from it.
                view.setSelected(true);
                panelMode = 01;
                showFormatPopup(view);
                break;
            }
            case R.id.action_paragraph: {
                view.setSelected(true);
                panelMode = 02;
                showFormatPopup(view);
                break;
            }
            case R.id.action_insert_image:
                showImageSourceDialog();
                break;
            case R.id.action_undo:
                editor.undo();
                break;
            case R.id.action_redo:
                editor.redo();
                break;
            case R.id.sub_action_bold:
                editor.setBold();
                break;
            case R.id.sub_action_italic:
                editor.setItalic();
                break;
            case R.id.sub_action_strikethrough:
                editor.setStrikeThrough();
                break;
            case R.id.sub_action_underline:
                editor.setUnderline();
                break;
            case R.id.sub_action_heading2:
                // headingActive reports whether the caret is already in an H2 heading. It is
                // cleared after use and set again by the next decoration update.
                editor.setHeading(2, headingActive);
                headingActive = false;
                break;
            case R.id.sub_action_removeformat:
                editor.removeFormat();
                break;
            case R.id.sub_action_Numbers:
                editor.setNumbers();
                break;
            case R.id.sub_action_Bullets:
                editor.setBullets();
                break;
            case R.id.sub_action_insert_checkbox:
                // The checkbox is inserted with the same isUpdate-based "1" flag used when content
                // is loaded.
                editor.insertCheckbox(isUpdate ? "1" : "");
                break;
            case R.id.sub_action_align_left:
                editor.setAlignLeft();
                break;
            case R.id.sub_action_align_center:
                editor.setAlignCenter();
                break;
            case R.id.sub_action_align_right:
                editor.setAlignRight();
                break;
        }
    }


    private void showInsertLinkDialog() {
        // Builds a two-field dialog for the link address and its description. An empty address
        // only shows a toast and inserts nothing, while an empty description is passed through.
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "插入链接");
        View entryView = DialogUtils2.createTwoTextEntryView(this);
        builder.setView(entryView);
        final EditText editText1 = (EditText) entryView.findViewById(R.id.dialog_edit);
        final EditText editText2 = (EditText) entryView.findViewById(R.id.dialog_edit2);
        editText1.setHint("请输入链接");
        editText2.setHint("链接描述");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = editText1.getText().toString();
                String text = editText2.getText().toString();
                if (url == null || url.equals("")) {
                    CommonUtils.showToast("链接不能为空！", 0);
                } else {
                    editor.insertLink(url, text);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Enabling and disabling change both the clickable state and the icon of the five toolbar
     * buttons, using the normal or the disabled drawable.
     */
    private void setToolbarEnabled(boolean enabled) {
        if (enabled) {
            actionFont.setEnabled(true);
            actionFont.setImageResource(R.drawable.fwb_a_btn_n_3x);
            actionParagraph.setEnabled(true);
            actionParagraph.setImageResource(R.drawable.fwb_list_btn_n_3x);
            actionInsertImage.setEnabled(true);
            actionInsertImage.setImageResource(R.drawable.fwb_img_btn_n_3x);
            actionUndo.setEnabled(true);
            actionUndo.setImageResource(R.drawable.fwb_undo_btn_n_3x);
            actionRedo.setEnabled(true);
            actionRedo.setImageResource(R.drawable.fwb_redo_btn_n_3x);
        } else {
            actionFont.setEnabled(false);
            actionFont.setImageResource(R.drawable.fwb_a_btn_disable_3x);
            actionParagraph.setEnabled(false);
            actionParagraph.setImageResource(R.drawable.fwb_list_btn_disable_3x);
            actionInsertImage.setEnabled(false);
            actionInsertImage.setImageResource(R.drawable.fwb_img_btn_disable_3x);
            actionUndo.setEnabled(false);
            actionUndo.setImageResource(R.drawable.fwb_undo_btn_disable_3x);
            actionRedo.setEnabled(false);
            actionRedo.setImageResource(R.drawable.fwb_redo_btn_disable_3x);
        }
    }

    /**
     * Each of the 12 buttons is first reset to its normal icon and then pressed if its tag matches
     * any current type. Example: [BOLD, JUSTIFYCENTER] presses index 0 (bold) and index 7
     * (center).
     */
    private void updateButtonStates(List<RichEditor.Type> types) {
        for (int i = 0; i < allButtons.size(); i++) {
            ImageButton button = allButtons.get(i);
            button.setSelected(false);
            button.setImageResource(normalIconIds[i]);

            for (RichEditor.Type type : types) {
                if ((RichEditor.Type) button.getTag() == type) {
                    button.setSelected(true);
                    button.setImageResource(pressedIconIds[i]);
                }
                // This only ever sets headingActive to true; it is cleared only by the heading
                // button in onClick.
                if (type == RichEditor.Type.H2) {
                    headingActive = true;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The editor is destroyed after the superclass teardown.
        editor.destroy();
    }


    public void showColorPicker() {
        // The a_2 dialog is created through its static a(...) with Color.BLACK among its
        // arguments, given LightPickerDialogTheme and shown under the fragment tag "d".
        com.github.danielnilsson9.colorpickerview.a.a_2 colorPickerDialog = com.github.danielnilsson9.colorpickerview.a.a_2
                .a(0, null, null, Color.BLACK, true);
        colorPickerDialog.setStyle(0, R.style.LightPickerDialogTheme);
        colorPickerDialog.show(getFragmentManager(), "d");
    }

    /**
     * Applies the color argument to the editor text, then brings the keyboard back to the editor.
     */
    @Override
    public void a(int dialogId, int color) {
        // 设置所选择的字体颜色
        editor.setTextColor(color);
        CommonUtils.showKeyboardDelayed(topActivity, editor);
    }

    @Override
    public void a(int dialogId) {
        // do nothing
    }


    public void showImageSourceDialog() {
        // "取消" matches neither branch below, so choosing it only dismisses the dialog. Items are
        // matched by their text, so the labels here and in the listener must stay identical.
        List<CharSequence> itemList = new ArrayList<CharSequence>();
        itemList.add("相机");
        itemList.add("从相册选择");
        itemList.add("取消");
        final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(topActivity, "");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                CharSequence curItem = items[item];
                if (curItem.equals("相机")) {
                    // 打开相机
                    openCamera();
                } else if (curItem.equals("从相册选择")) {
                    // 打开图库
                    openAlbumPicker();
                }
            }
        });
        // The title set here replaces the empty one passed to createTitledDialog.
        builder.setTitle("请选择");
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    //打开相机
    public void openCamera() {
        // The file name is the current time in milliseconds, so each shot gets a new path. The
        // camera writes to it through EXTRA_OUTPUT, and request code 91 routes the result back to
        // the camera branch of onActivityResult.
        photoPath = AppConstants.IMAGE_DIR + System.currentTimeMillis();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(new File(photoPath));
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(cameraIntent, 91);
    }

    //打开相册选择器
    public void openAlbumPicker() {
        // Request code 90 routes the picker's result to the album branch of onActivityResult.
        ActivityNavigator.startPhotoSelector(topActivity, true, 90);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored in both branches. The camera file is turned
        // into an upload copy by CommonUtils.createTempUploadImage, and a null or empty path skips
        // the upload.
        if (requestCode == 91 && resultCode == Activity.RESULT_OK) {// 选择拍照
            String uploadPath = CommonUtils.createTempUploadImage(photoPath);
            if (uploadPath != null && !uploadPath.equals("")) {
                FileItemContent item = new FileItemContent();
                item.setFile_path(uploadPath);
                item.setType("1");
                ArrayList<FileItemContent> mData = new ArrayList<FileItemContent>();
                mData.add(item);
                uploadPickedFiles(mData);
            }
        } else if (requestCode == 90 && resultCode == Activity.RESULT_OK) {// 选择图库
            if (data != null && !data.equals("")) {
                // The picker returns its paths as a Serializable list under "key_photos". Each
                // path becomes a FileItemContent of type "1", the same type used for camera shots.
                List<String> photoList = (List<String>) data.getExtras().getSerializable("key_photos");
                Log.e("photospath", photoList.get(0));
                ArrayList<FileItemContent> mData = new ArrayList<FileItemContent>();
                for (String path : photoList) {
                    FileItemContent item = new FileItemContent();
                    item.setFile_path(path);
                    item.setType("1");
                    mData.add(item);
                }
                uploadPickedFiles(mData);
            }
        }
    }

    private void uploadPickedFiles(ArrayList<FileItemContent> fileContents) {
        startUpload(fileContents, "0");
    }

    /**
     * A request whose content is the first file of its list. startUpload gives every instance a
     * one-element list, so each request sends exactly one file.
     */
    public class UploadTask extends BaseRequest {
        private ArrayList<FileItemContent> files;

        public UploadTask(ArrayList<FileItemContent> files) {
            this.files = files;
        }

        @Override
        protected BaseContent buildContent() {
            // The list holds one uploaded file, and it becomes the request content.
            return files.get(0);
        }
    }

    /**
     * FileUploader shows the progress dialog when it starts. On success, one UploadTask is run per
     * returned file, all sharing a single listener. On failure, the dialog is dismissed and a
     * toast is shown.
     */
    public void startUpload(ArrayList<FileItemContent> files, final String categoryId) {
        FileUploader uploader = new FileUploader(files, new FileUploader.UploadListener() {
            @Override
            public void onUploadStart() {
                showSubmitProgress();
            }

            @Override
            public void onUploadSuccess(ArrayList<FileItemContent> result) {
                RequestCallback listener = new RequestCallback() {
                    @Override
                    public void onComplete(BaseContent content) {
                        // Each completed request inserts that file's URL as an image in the editor
                        // and dismisses the progress dialog, so with several files the dismiss
                        // runs once per completion.
                        FileItemContent item = (FileItemContent) content;
                        if (item != null && !item.equals("")) {
                            Log.e("item", item.getFile_url());
                            //添加网络图片
                            editor.insertImage(item.getFile_url(), "discount");
                        }
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                    }
                };
                for (FileItemContent file : result) {
                    UploadTask uploadTask = new UploadTask(new ArrayList<FileItemContent>(Collections.singletonList(file)));
                    uploadTask.setListener(listener);
                    uploadTask.execute2();
                }
            }

            @Override
            public void onUploadFailed() {
                dismissProgress();
                CommonUtils.showToast("修改失败", 10);
            }
        });
        uploader.start();
    }
}
