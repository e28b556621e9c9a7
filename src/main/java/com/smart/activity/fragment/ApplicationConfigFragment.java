/*
 * Shows an application's custom form items on a detail page. bindData or bindWithListener stores
 * the host activity and the application wrapper, then copies the wrapper's custom items into
 * customItems and marks each one editable. onCreateView locates content_root and hands the items,
 * the optional voice listener and that root to ApprovalFormBuilder, which renders the rows. A
 * binding call must come first, because onCreateView uses detailActivity and customItems directly.
 * Further helpers add rows to contentRoot: separator strips, attachment rows, single-value rows
 * with tap navigation, and multi-option rows. Each added row is tagged with its item.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.activity.ApplicationDetailActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.ApprovalFormBuilder;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.Router;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.ApplicationContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * Detail page showing the custom items of an application.
 */
public class ApplicationConfigFragment extends BaseAppraiseFragment {

    /**
     * Cast from the Activity given to a bind call, so binding to any other activity type throws
     * ClassCastException.
     */
    private ApplicationDetailActivity detailActivity;
    private int position = 0;
    private LayoutInflater inflater = null;
    private LinearLayout contentRoot;
    /**
     * Set only by bindWithListener and passed unchanged to ApprovalFormBuilder; it stays null on
     * an instance bound only through bindData.
     */
    private VoiceRecordHelper listener;
    private ApplicationContent.ApplicationWrapper wrapper = null;
    /**
     * Null until a wrapper with a non-null custom item list is bound.
     */
    private ArrayList<ShenpiCustomItemContent> customItems;

    private ApprovalFormBuilder configAdapter;

    @Override
    public void bindData(Activity detailActivity, Object pageData, int position) {
        this.detailActivity = (ApplicationDetailActivity) detailActivity;
        this.wrapper = (ApplicationContent.ApplicationWrapper) pageData;
        // 构建itemList
        if (this.wrapper != null) {
            // Items are rebuilt on each bind that has a wrapper; a null wrapper leaves the
            // previous items in place.
            buildCustomItems();
        }
        this.position = position;
    }

    public void bindWithListener(Activity detailActivity, Object pageData, VoiceRecordHelper listener, int position) {
        this.detailActivity = (ApplicationDetailActivity) detailActivity;
        this.listener = listener;
        this.wrapper = (ApplicationContent.ApplicationWrapper) pageData;
        // 构建itemList
        if (this.wrapper != null) {
            buildCustomItems();
        }
        this.position = position;
    }

    @Override
    public void refreshData(boolean isBackFromOthers) {
    }

    private void buildCustomItems() {
        if (this.wrapper != null) {
            // When the wrapper's list is null, customItems is not reset and keeps whatever it held
            // before.
            if (wrapper.getCustom_items() != null) {
                customItems = new ArrayList<>();
                for (ShenpiCustomItemContent content : wrapper.getCustom_items()) {
                    // The flag is set on the wrapper's own item objects, so it is also visible
                    // through the wrapper and not only through customItems.
                    content.setCan_edit(true);
                    customItems.add(content);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.page_detail_application_config, container, false);
        initContentRoot(view);
        // Runs after initContentRoot, because the builder needs contentRoot as the container it
        // renders into.
        setupConfigAdapter();
        detailActivity.restoreConnection();
        return view;
    }

    private void setupConfigAdapter() {
        configAdapter = new ApprovalFormBuilder(detailActivity, "", null, customItems, listener, contentRoot);
        configAdapter.renderItems();
    }

    /**
     * Appends a full-width strip 20dp tall in a fixed light grey and tags it with the item, so it
     * can be matched back to that item.
     */
    private void addSeparator(ShenpiCustomItemContent content) {
        LinearLayout separator = new LinearLayout(detailActivity);
        separator.setBackgroundColor(0xFFEEEEEE);
        separator.setTag(content);
        contentRoot.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(20.0F)));
    }

    /**
     * Builds an attachment row that only shows files. The item's value must be non-null, since its
     * file list is read without a check.
     */
    private void addFileItem(final ShenpiCustomItemContent content) {
        View root = detailActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
        TextView title = (TextView) root.findViewById(R.id.setting_title);
        TextView hint = (TextView) root.findViewById(R.id.setting_text);
        LinearLayout addFileBtn = (LinearLayout) root.findViewById(R.id.setting_add_file_btn);
        title.setText(content.getName());

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) root.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentRoot = (LinearLayout) root.findViewById(R.id.create_announcement_attachment);
        LinearLayout filesRoot = (LinearLayout) root.findViewById(R.id.create_announcement_files_root);
        // The controller gets false and null for its remaining arguments, so this row is given no
        // callbacks.
        AttachmentListController attachmentController = new AttachmentListController(
                detailActivity, false,
                horizontalScrollView, attachmentRoot, filesRoot,
                null, null);
        attachmentController.setFileItems(content.getValue().getFiles());
        // The add-file button is hidden, so no file can be attached from this page.
        addFileBtn.setVisibility(View.GONE);
        // The hint shows only when there are no files, whether the list is null or empty;
        // otherwise the hint text is cleared.
        if (content.getValue().getFiles() == null || content.getValue().getFiles().isEmpty()) {
            hint.setText(getHintText(content));
        } else {
            hint.setText("");
        }

        contentRoot.addView(root);
        root.setTag(content);
    }

    /**
     * The single place where hint text is read; it returns the item's hint unchanged.
     */
    private String getHintText(ShenpiCustomItemContent content) {
        return content.getHint();
    }

    /**
     * Builds a one-value row. The arrow starts hidden and only becomes visible for type codes that
     * open something on tap. A long press calls itemView.submit and returns true, so the event is
     * consumed. The branch taken depends on whether the value string is non-empty or only the
     * values list is filled.
     */
    private void addNormalItem(final ShenpiCustomItemContent content) {
        View root = detailActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) root.findViewById(R.id.application_item);
        ImageView arrow = (ImageView) root.findViewById(R.id.application_arrow);
        contentRoot.addView(root);
        arrow.setVisibility(View.GONE);
        itemView.setData(0, content.getName(), getHintText(content), "");
        itemView.setTextContent(content.getValue().getValue_name());
        itemView.refreshView();

        RelativeLayout linearLayout = (RelativeLayout) root.findViewById(R.id.setting_root);
        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                itemView.submit();
                return true;
            }
        });

        root.setTag(content);

        // getValue() must be non-null, because equals is called on it directly.
        if (!content.getValue().getValue().equals("")) {
            // Type codes 9, 10, 11, 14 and 13 open a Router path built from a prefix plus the
            // stored value. For example, type "11" with value "42" opens "project/detail/42".
            if (content.getValue().getType().equals("9")) {
                arrow.setVisibility(View.VISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("customer/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("10")) {
                arrow.setVisibility(View.VISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("opportunity/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("11")) {
                arrow.setVisibility(View.VISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("project/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("14")) {
                arrow.setVisibility(View.VISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("salegoal/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("13")) {
                arrow.setVisibility(View.VISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("job/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("12")) {
                arrow.setVisibility(View.VISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user is looked up when tapped, not when the row is built, so a user
                        // removed in between gets the toast instead.
                        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(content.getValue().getValue());
                        if (user != null) {
                            ActivityNavigator.startUserInfo(detailActivity, user);
                            // After opening the profile, the row text is replaced with the user's
                            // current nickname.
                            itemView.setTextContent(user.getNickname());
                        } else {
                            CommonUtils.showToast("该用户已被移除公司", 10);
                        }
                    }
                });
            } else if (content.getValue().getType().equals("25")) {
                // INVISIBLE keeps the arrow's space in the layout, unlike GONE. The empty listener
                // makes the tap do nothing.
                arrow.setVisibility(View.INVISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        } else {
            // With an empty value string, only a non-empty values list gives the row a tap action;
            // otherwise the row stays inert.
            if (content.getValue().getValues() != null && !content.getValue().getValues().isEmpty()) {
                if (content.getValue().getType().equals("24")) {
                    arrow.setVisibility(View.VISIBLE);
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list size is checked at tap time. One id opens that user's info,
                            // and several open a member list with all of them.
                            if (content.getValue().getValues().size() == 1) {
                                GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(content.getValue().getValues().get(0));
                                if (user != null) {
                                    ActivityNavigator.startUserInfo(detailActivity, user);
                                } else {
                                    CommonUtils.showToast("该用户已被移除公司", 10);
                                }
                            } else {
                                ActivityNavigator.startMemberList(detailActivity, content.getValue().getValues(), "");
                            }
                        }
                    });
                } else if (content.getValue().getType().equals("25")) {
                    arrow.setVisibility(View.INVISIBLE);
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One id opens that group's settings; several open a department list
                            // with every id.
                            if (content.getValue().getValues().size() == 1) {
                                ActivityNavigator.startGroupSetting(detailActivity, content.getValue().getValues().get(0));
                            } else {
                                ActivityNavigator.startDepartmentList(detailActivity, content.getValue().getValues());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a row with a title and one line per option, filled in by fillOptions.
     */
    private void addMultipleItem(final ShenpiCustomItemContent content) {
        View root = detailActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        contentRoot.addView(root);
        ImageView arrow = (ImageView) root.findViewById(R.id.application_arrow);
        arrow.setVisibility(View.GONE);
        TextView title = (TextView) root.findViewById(R.id.setting_title);
        title.setText(content.getName());
        LinearLayout optionRoot = (LinearLayout) root.findViewById(R.id.setting_mutiple_root);
        fillOptions(content, optionRoot);
        root.setTag(content);
    }

    /**
     * Only type code "8" shows the icon next to options. removeAllViews runs first so a repeat
     * call does not duplicate lines. For values ["A","B"], two dark option lines are added; a null
     * or empty list adds a single grey hint line with no icon.
     */
    private void fillOptions(ShenpiCustomItemContent content, LinearLayout optionRoot) {
        boolean showIcon = content.getValue().getType().equals("8");
        optionRoot.removeAllViews();
        if (content.getValue().getValues() != null && !content.getValue().getValues().isEmpty()) {
            for (String option : content.getValue().getValues()) {
                addOptionView(option, false, showIcon, optionRoot);
            }
        } else {
            addOptionView(getHintText(content), true, showIcon, optionRoot);
        }
    }

    /**
     * Hint lines are grey and always hide the icon. Real options are dark and show the icon only
     * when showIcon is true.
     */
    private void addOptionView(String option, boolean isHint, boolean showIcon, LinearLayout optionRoot) {
        View item = detailActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
        ImageView icon = (ImageView) item.findViewById(R.id.mutiple_icon);
        TextView text = (TextView) item.findViewById(R.id.mutiple_text);
        text.setText(option);
        optionRoot.addView(item);
        if (isHint) {
            icon.setVisibility(View.GONE);
            text.setTextColor(0xFFAAAAAA);
        } else {
            text.setTextColor(0xFF333333);
            if (showIcon) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run before setupConfigAdapter, which receives contentRoot as its render target.
     */
    private void initContentRoot(View view) {
        contentRoot = (LinearLayout) view.findViewById(R.id.content_root);
    }
}
