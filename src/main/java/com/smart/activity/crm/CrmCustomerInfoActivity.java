/*
 * Shows one CRM customer's profile with its contact rows, attachments and custom template fields,
 * and lets the user open related screens from them. onCreate reads a customer id and an optional
 * customer object from the intent, binds the views, fetches the field templates and fetches the
 * customer detail only when no object was passed. Both responses are saved in ChatDataManager, and
 * refreshView reads the customer back from there by id. It then copies the customer's values into
 * the template list and rebuilds every field row. Tapping a row routes to a related record, the
 * phone dialog, email or a map.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.request.IdRequest;
import com.smart.request.MetaRequest;
import com.smart.request.RequestCallback;
import com.smart.base.ActivityNavigator;
import com.smart.base.AttachmentListController;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.EmailSender;
import com.smart.base.Router;
import com.smart.base.VoiceRecordHelper;
import com.smart.content.BaseContent;
import com.smart.content.CheckinListContent;
import com.smart.content.CustomerDetailContent;
import com.smart.content.CustomerListContent;
import com.smart.content.FileItemContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.SettingApplicationListContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.ApplicationCustomerSettingItemView;
import com.smart.custom.CircleAvatar;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen state is rebuilt from scratch on each refreshView call, so view setup in bindViews must
 * run before any refresh.
 */
public class CrmCustomerInfoActivity extends GroupsBaseActivity{

    /**
     * Each row container is hidden in refreshView when the matching customer value is the empty
     * string.
     */
    private RelativeLayout positionRoot,birthdayRoot,sourceRoot,describeRoot;
    private TextView positionView,birthdayView,sourceView,describeView;
    private TextView rightTitleText;
    private LinearLayout rightTitleButton;
    private CircleAvatar avatarView;
    private TextView nameView;
    private TextView companyView;

    /**
     * Phone and email roots are cleared and refilled with one inflated row per entry on each
     * refresh.
     */
    private LinearLayout emailRoot,phoneRoot;
    private HorizontalScrollView picScrollView;
    private LinearLayout picRoot,fileRootLayout;
    /**
     * Shows the customer's own attachments in read-only mode; its delete and upload callbacks do
     * nothing here.
     */
    private AttachmentListController fileAttachHelper;
    /**
     * Holds one child view per displayed custom field, and each child is tagged with its
     * ShenpiCustomItemContent.
     */
    private LinearLayout configRoot;

    /**
     * The key used to look up the cached customer in ChatDataManager, and the id put into the
     * create and edit route.
     */
    private String customerId;
    /**
     * The object passed in the intent or the last fetched detail. It is not shown directly; it is
     * cloned into the cache, and its being non-null is one condition for showing the edit button.
     */
    private CustomerListContent.CustomerItemContent intentCustomer;
    /**
     * Copy read from ChatDataManager on each refresh; null until the first refresh has found a
     * cached entry.
     */
    private CustomerListContent.CustomerItemContent customer;
    /**
     * Template field list from ChatDataManager after the customer's values have been merged into
     * it; buildExtFields walks it in order.
     */
    private ArrayList<ShenpiCustomItemContent> extFieldList;

    private VoiceRecordHelper lifecycleHelper;

    /**
     * Non-null only while a detail request is in flight; the completion callback sets it back to
     * null.
     */
    private IdRequest customerDetailTask = null;

    /**
     * After a user change the view is refreshed first, because canEditCustomer checks the current
     * user's id, and then the helper reloads its profile.
     */
    @Override
    public void onUserChanged(boolean success) {
        refreshView();

        lifecycleHelper.loadUserProfile();
    }

    /**
     * Stops any voice playback started from attachment rows so it does not continue while the
     * screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        lifecycleHelper.cancelPlayback();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crm_customer_info);

        // May be null, in which case every cache lookup in refreshView misses and the screen
        // finishes on the first refresh.
        customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
        // When the caller passes the customer object, no detail request is made and the first
        // refresh comes from a template response or a user change.
        intentCustomer = (CustomerListContent.CustomerItemContent)getIntent().getSerializableExtra("INTENT_CUSTOMER_CONTENT_KEY");

        bindViews();

        lifecycleHelper = new VoiceRecordHelper(this);
        // Given null views; the helper is passed to the file-field controllers in addFileField to
        // play audio attachments.
        lifecycleHelper.bindViews(null, null);

        // Template fetch runs on every create, even when the customer came with the intent, so the
        // custom fields match the latest templates.
        restoreConnection();

        if (intentCustomer == null) {
            loadCustomerDetail();
        }
    }

    /**
     * Fetches the customer field templates and stores their ext_info list as the shared custom
     * steps that mergeExtInfo later reads and changes.
     */
    private void restoreConnection(){
        MetaRequest request = new MetaRequest();
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(BaseContent response) {
                if (response != null) {
                    // The response is cast with no type check, so this request must reply with the
                    // customer template list type.
                    SettingApplicationListContent.CustomerTemplateListContent listContent = (SettingApplicationListContent.CustomerTemplateListContent) response;

                    if (listContent != null) {
                        // Replaces the stored steps, so any values merged into the old list are
                        // gone until the next mergeExtInfo call.
                        ChatDataManager.getInstance().saveShenpiCustomSteps(listContent.getExt_info());
                        // The fields already shown were built from the templates kept before.
                        if (customer != null) {
                            refreshView();
                        }
                    }
                }

            }
        });
        // Completion order against the detail request is not fixed; each response path refreshes
        // on its own.
        request.execute2();
    }

    /**
     * Loads the full customer by id, caches it and refreshes; it is called only from onCreate when
     * no customer object came with the intent.
     */
    private void loadCustomerDetail(){
        if (customerDetailTask != null) {
            customerDetailTask.cancel();

        } else {
            // The request object is kept in the field so a second call can find it still running.
            customerDetailTask = new IdRequest(customerId);

            customerDetailTask.setListener(new RequestCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(BaseContent response) {
                    // Cleared before anything else so a later call builds a new request, even if
                    // this response fails.
                    customerDetailTask = null;

                    // A failed response leaves the screen as it was; passing false here is taken
                    // as a flag to CommonUtils.checkResponseSuccess.
                    if (CommonUtils.checkResponseSuccess(response, CrmCustomerInfoActivity.this, false)) {

                        CustomerDetailContent contentList = (CustomerDetailContent) response;

                        // A success without data changes nothing, so refreshView is not reached
                        // and the screen stays open.
                        if (contentList.getData() != null) {
                            intentCustomer = contentList.getData();

                            // Caching must come before refreshView, because refreshView reads the
                            // customer only from ChatDataManager; with the order swapped it would
                            // find nothing and finish the screen.
                            cacheCustomer();
                            refreshView();
                        }
                    }
                }
            });
        }
        customerDetailTask.execute2();
    }

    /**
     * Stores a copy of intentCustomer in ChatDataManager so refreshView can find it by id; does
     * nothing when intentCustomer is null.
     */
    private void cacheCustomer() {
        if (intentCustomer != null){

            // The clone is changed and stored, so the object in intentCustomer keeps its comments.
            customer = (CustomerListContent.CustomerItemContent)intentCustomer.clone();
            customer.setComments(null); // clear comments

            // Overwrites any entry the manager already holds for this customer with the fresh
            // copy.
            ChatDataManager.getInstance().updateCustomer(customer);
        }
    }

    /**
     * Finds every view once and sets up the static click handlers; the handlers read customerId
     * when tapped, not when they are bound.
     */
    private void bindViews(){
        LinearLayout leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView leftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        leftText.setText("");

        avatarView = (CircleAvatar)findViewById(R.id.customer_avatar);
        nameView = (TextView)findViewById(R.id.customer_name);
        companyView = (TextView)findViewById(R.id.customer_company);

        positionView = (TextView)findViewById(R.id.customer_position);
        birthdayView = (TextView)findViewById(R.id.customer_birthday);
        sourceView = (TextView)findViewById(R.id.customer_source);
        describeView = (TextView)findViewById(R.id.customer_describe);

        emailRoot = (LinearLayout)findViewById(R.id.customer_email_root);
        phoneRoot = (LinearLayout)findViewById(R.id.customer_phone_root);
        picScrollView = (HorizontalScrollView)findViewById(R.id.pic_scrollview);
        picRoot = (LinearLayout)findViewById(R.id.pic_root);
        fileRootLayout = (LinearLayout)findViewById(R.id.file_root);
        // Built with no voice helper and empty callbacks, so this list only displays files and
        // ignores delete and upload events.
        fileAttachHelper = new AttachmentListController(this, false,
                                    picScrollView, picRoot,
                                    fileRootLayout, null, new AttachmentListController.ActionListener()
            {
                @Override
                public void onDelete(Object obj)
                {

                }

                @Override
                public void onUploadResult(Object obj, UploadFileResultContent content, String error)
                {

                }
            });

        positionRoot = (RelativeLayout)findViewById(R.id.customer_position_root);
        birthdayRoot = (RelativeLayout)findViewById(R.id.customer_birthday_root);
        sourceRoot = (RelativeLayout)findViewById(R.id.customer_source_root);
        describeRoot = (RelativeLayout)findViewById(R.id.customer_describe_root);

        rightTitleText = (TextView)findViewById(R.id.groups_titlebar_right_text);
        rightTitleText.setText("");

        rightTitleButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        // Opens the create route with the current id, which works as the edit entry for this
        // customer; the button is shown only when canEditCustomer passes.
        rightTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.getInstance().open("customer/create/" + customerId);
            }
        });

        configRoot = (LinearLayout)findViewById(R.id.config_root);
    }

    /**
     * Needs customer to be non-null. Because && binds tighter than ||, the result is manager OR
     * (no owners AND CRM admin); for example a non-manager admin can edit only when the owner list
     * is null or empty.
     */
    private boolean canEditCustomer(){
        return customer.isCustomerManager(currentUser.getId())
                || (customer.getOwner_uids() == null || customer.getOwner_uids().isEmpty())
                    && ChatDataManager.getInstance().isCrmAdmin(currentUser.getId());
    }

    /**
     * Re-reads the cached customer and redraws every section; each part below rebuilds or resets
     * its views, so calling this many times does not stack duplicate rows.
     */
    private void refreshView(){
        // Always taken from the shared cache by id, not from intentCustomer, so edits saved
        // elsewhere into ChatDataManager show up on the next refresh.
        customer = ChatDataManager.getInstance().getCustomerItem(customerId);

        // A missing cache entry closes the screen, for example when the customer was deleted or
        // the id was never cached.
        if (customer == null) {
            finish();
            return;
        }

        // resourceHolder comes from the base activity; a transparent bitmap is passed to the
        // loader for the time before the avatar loads.
        ImageLoader.getInstance().displayImage(customer.getAvatar(), avatarView, DefaultBitmaps.getTransparent(), resourceHolder);

        nameView.setText(customer.getName());

        final String companyname = customer.getShowCompanyname();
        final String com_id = customer.getCustomer_com_id();
        // Company text is clickable only when a company id exists; getCustomer_com_id must not
        // return null here.
        if (!com_id.equals("")) {
            companyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Router.getInstance().open("crmcompany/detail/" + com_id);
                }
            });
        } else {
            // Clearing the listener removes one set by an earlier refresh when the company link
            // has since been removed.
            companyView.setOnClickListener(null);
        }
        companyView.setText(companyname);

        birthdayView.setText(CommonUtils.toDateOnly(customer.getBirthday()));
        positionView.setText(customer.getPosition());

        // Position, birthday, source type and remark are compared with equals, so each getter must
        // return a non-null string; an empty value hides its whole row.
        if (customer.getPosition().equals("")) {
            positionRoot.setVisibility(View.GONE);
        } else {
            positionRoot.setVisibility(View.VISIBLE);
        }

        if (customer.getBirthday().equals("")) {
            birthdayRoot.setVisibility(View.GONE);
        } else {
            birthdayRoot.setVisibility(View.VISIBLE);
        }

        if (customer.getSource_type().equals("")) {
            sourceRoot.setVisibility(View.GONE);
        } else {
            sourceRoot.setVisibility(View.VISIBLE);
        }

        if (customer.getRemark().equals("")) {
            describeRoot.setVisibility(View.GONE);
        } else {
            describeRoot.setVisibility(View.VISIBLE);
        }

        describeView.setText(customer.getRemark());

        // Source types 1 and 2 show only the created date and type 3 adds a prefix; any other
        // non-empty type keeps whatever text sourceView already held.
        if (customer.getSource_type().equals("1")) {
            sourceView.setText("" + CommonUtils.toDateOnly(customer.getCreated()));
        } else if (customer.getSource_type().equals("2")) {
            sourceView.setText("" + CommonUtils.toDateOnly(customer.getCreated()));
        } else if (customer.getSource_type().equals("3")) {
            sourceView.setText("手机通讯录导入 " + CommonUtils.toDateOnly(customer.getCreated()));
        }

        // Shows the customer's own files; the list is passed straight to the controller.
        fileAttachHelper.setFileItems(customer.getFiles());

        // Needs both an intent or fetched object and edit rights; a customer that was only cached
        // by another screen shows no edit button.
        if (intentCustomer != null && canEditCustomer()) {

            rightTitleButton.setVisibility(View.VISIBLE);

        } else {
            rightTitleButton.setVisibility(View.GONE);
        }

        // phones
        fillPhones();

        // emails
        fillEmails();

        // exts
        mergeExtInfo();
        buildExtFields();
    }

    /**
     * Builds one row per phone number; a tap on a row opens the setLabel action dialog for that
     * number.
     */
    private void fillPhones(){
        if (customer.getPhones() == null || customer.getPhones().isEmpty()) {
            phoneRoot.setVisibility(View.GONE);
        } else {
            phoneRoot.setVisibility(View.VISIBLE);
            // Old rows are removed first so a repeated refresh does not append the same numbers
            // again.
            phoneRoot.removeAllViews();

            // The loop variable is final so each click handler keeps its own number.
            for (final String phone : customer.getPhones()) {
                View contact_infoView = getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
                TextView textview = ((TextView)contact_infoView.findViewById(R.id.contact_name));
                textview.setText("");
                TextView digit = (TextView)contact_infoView.findViewById(R.id.contact_text);
                digit.setText(phone);

                RelativeLayout contact_root = (RelativeLayout)contact_infoView.findViewById(R.id.contact_root);
                contact_root.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setLabel(phone);
                    }
                });

                phoneRoot.addView(contact_infoView);
            }
        }
    }

    /**
     * Builds one row per email address labelled Email; a null or empty list hides the whole
     * section.
     */
    private void fillEmails(){
        if (customer.getEmails() == null || customer.getEmails().isEmpty()) {
            emailRoot.setVisibility(View.GONE);
        } else {
            emailRoot.setVisibility(View.VISIBLE);
            emailRoot.removeAllViews();

            for (final String email : customer.getEmails()) {
                View contact_infoView = getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
                ((TextView)contact_infoView.findViewById(R.id.contact_name)).setText("Email");
                ((TextView)contact_infoView.findViewById(R.id.contact_text)).setText(email);

                RelativeLayout contact_root = (RelativeLayout)contact_infoView.findViewById(R.id.contact_root);
                contact_root.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first text argument is passed empty and the address is the
                        // recipient.
                        new EmailSender(CrmCustomerInfoActivity.this, "", email).send();
                    }
                });

                emailRoot.addView(contact_infoView);
            }
        }
    }

    /**
     * Copies the customer's stored field values into the shared template list, matched by key, so
     * buildExtFields can draw the templates in their order with this customer's data.
     */
    private void mergeExtInfo(){
        extFieldList = ChatDataManager.getInstance().getShenpiCustomSteps();

        // With no customer values or no templates, the list is used as is, so template fields keep
        // whatever values they already held.
        if (customer.getExt_info() != null && extFieldList != null) {
            for (ShenpiCustomItemContent customerContent : customer.getExt_info()) {
                for (ShenpiCustomItemContent orgContent : extFieldList) {
                    // Every template with a matching key gets the values; if the customer has two
                    // entries with one key, the later one wins. The template's own getValue() must
                    // be non-null.
                    if (customerContent.getKey().equals(orgContent.getKey()) && customerContent.getValue() != null) {
                        orgContent.getValue().setValue(customerContent.getValue().getValue());
                        orgContent.getValue().setFiles(customerContent.getValue().getFiles());
                        orgContent.getValue().setValue_name(customerContent.getValue().getValue_name());
                        orgContent.getValue().setValues(customerContent.getValue().getValues());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the custom field rows from extFieldList, choosing a row type from each field's type
     * code; fields with no value and codes not listed here are skipped.
     */
    private void buildExtFields(){
        // Cleared first so repeated refreshes do not duplicate rows.
        configRoot.removeAllViews();

        if (extFieldList != null) {

            for (final ShenpiCustomItemContent content : extFieldList) {
                // Fields with nothing to show are dropped before the type dispatch; separators
                // pass this check on type alone.
                if (!hasValue(content)) {
                    continue;
                }

                // The type code picks the builder: file codes first, then the separator, then the
                // multiple-choice codes, then the codes in isSelectableType.
                if (content.getValue().getType().equals("4") || content.getValue().getType().equals("19") || content.getValue().getType().equals("18")) { //文件
                    addFileField(content);

                } else if (content.getValue().getType().equals("17")) { // separator
                    addSeparator(content);
                } else if (content.getValue().getType().equals("8") || content.getValue().getType().equals("7") || content.getValue().getType().equals("16")) { //多选
                    addMultipleField(content);

                } else if (isSelectableType(content)) {
                    // Plain and link-style fields share one row layout; addNormalField picks the
                    // click action from the type.
                    addNormalField(content);

                }
            }
        }
    }

    /**
     * True for a separator, a non-empty value string, a non-empty values list or a non-empty file
     * list. getValue().getValue() must not be null, since equals is called on it.
     */
    private boolean hasValue(ShenpiCustomItemContent content){
        return content.getValue().getType().equals("17") || !content.getValue().getValue().equals("") || !content.getValue().getValue().equals("")
                || (content.getValue().getValues() != null && !content.getValue().getValues().isEmpty())
                || (content.getValue().getFiles() != null && !content.getValue().getFiles().isEmpty());
    }

    /**
     * Lists the type codes drawn with the normal row; for example code 7 is not here but is
     * handled earlier as a multiple field.
     */
    private boolean isSelectableType(ShenpiCustomItemContent content){
        return content.getValue().getType().equals("1") || content.getValue().getType().equals("2") || content.getValue().getType().equals("3")
                || content.getValue().getType().equals("5") || content.getValue().getType().equals("6")  || content.getValue().getType().equals("9") || content.getValue().getType().equals("10") || content.getValue().getType().equals("11") || content.getValue().getType().equals("12")
                || content.getValue().getType().equals("13") || content.getValue().getType().equals("14") || content.getValue().getType().equals("15") || content.getValue().getType().equals("20")
                || content.getValue().getType().equals("21") || content.getValue().getType().equals("22") || content.getValue().getType().equals("23")  || content.getValue().getType().equals("25") || content.getValue().getType().equals("24");
    }

    /**
     * A separator is a blank white strip 20 dp high spanning the width, tagged with its field like
     * the other rows.
     */
    private void addSeparator(ShenpiCustomItemContent content){
        LinearLayout separator = new LinearLayout(CrmCustomerInfoActivity.this);
        separator.setBackgroundColor(0xffffffff);
        separator.setTag(content);

        // FILL_PARENT is the older name for MATCH_PARENT and has the same value.
        configRoot.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, CommonUtils.dpToPx(20.0F)));
    }

    /**
     * Draws a read-only file field whose title is its name and whose attachments are shown by a
     * separate controller; when there are no files the text shows the field hint.
     */
    private void addFileField(final ShenpiCustomItemContent content){
        View view = getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);

        TextView title = (TextView)view.findViewById(R.id.setting_title);
        title.setTextColor(0xffaaaaaa);

        final TextView textView = (TextView)view.findViewById(R.id.setting_text);
        title.setText(content.getName());

        LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.root);
        rootLayout.setBackgroundColor(0xffffffff);

        final HorizontalScrollView scrollView = (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
        LinearLayout picRoot = (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
        LinearLayout createFileRoot = (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
        // Each file field gets its own controller; the voice helper is passed so audio attachments
        // in this field can play.
        final AttachmentListController attachMgr = new AttachmentListController(this, false, scrollView,
                picRoot, createFileRoot, lifecycleHelper, null);

        // The listener is set after construction because the callback needs the final attachMgr
        // reference.
        attachMgr.setListener(new AttachmentListController.ActionListener() {
            @Override
            public void onDelete(Object obj) {
                // A delete removes the file from both the controller and the field's own list, so
                // a later refresh does not bring it back in this list. The text switches to the
                // hint when the last file goes.
                FileItemContent fileItemContent = (FileItemContent)obj;
                attachMgr.remove(fileItemContent);
                content.getValue().getFiles().remove(fileItemContent);
                if (content.getValue().getFiles() != null && !content.getValue().getFiles().isEmpty()) {
                    textView.setText("");
                } else {
                    textView.setText(getHintText(content));
                }
            }

            @Override
            public void onUploadResult(Object obj, UploadFileResultContent result, String error) {

            }
        });

        LinearLayout itemAdd = (LinearLayout)view.findViewById(R.id.setting_add_file_btn);
        // The add-file button is hidden because this screen only displays files.
        itemAdd.setVisibility(View.GONE);

        // Empty text when files exist, the hint when none; this matches the check in the delete
        // callback.
        if (content.getValue().getFiles() != null && !content.getValue().getFiles().isEmpty()) {
            textView.setText("");
        } else {
            textView.setText(getHintText(content));
        }

        attachMgr.setFileItems(content.getValue().getFiles());

        configRoot.addView(view);
        view.setTag(content);
    }

    /**
     * Single source for hint text so every field builder shows the same placeholder.
     */
    private String getHintText(ShenpiCustomItemContent content){
        return content.getHint();
    }

    /**
     * Draws a title and value row and, for link-type codes with a value, shows an arrow and sets a
     * click that opens the related record, contact action or map.
     */
    private void addNormalField(final ShenpiCustomItemContent content){
        View view = getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
        final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView)view.findViewById(R.id.application_item);
        final ImageView image = (ImageView)view.findViewById(R.id.application_arrow);
        // Added before it is filled in; the arrow starts hidden and only the link branches below
        // show it.
        configRoot.addView(view);

        image.setVisibility(View.GONE);

        // Value_name is shown as the row text, not the raw value, which for link types holds the
        // target id.
        itemView.setData(0, content.getName(), getHintText(content), "");
        itemView.setTextContent(content.getValue().getValue_name());
        itemView.refreshView();
        itemView.setTitleColor(0xffaaaaaa);

        final RelativeLayout settingRoot = (RelativeLayout)view.findViewById(R.id.setting_root);
        view.setTag(content);

        // A long press calls submit on the item view and consumes the event so no click follows.
        settingRoot.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               itemView.submit();
                return true;
            }
        });

        // Link types that carry one id use the value string; codes 24 and 25 use the values list
        // and are handled in the else branch.
        if (!content.getValue().getValue().equals("")) {
            if (content.getValue().getType().equals("9")) { // customer
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("customer/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("10")) { // opportunity
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("opportunity/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("11")) { //project
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("project/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("14")) { // sale goal
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("salegoal/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("13")) { // job
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Router.getInstance().open("job/detail/" + content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("12")) { // member
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The member is looked up when tapped, so a member removed after the
                        // screen was built shows a toast instead of opening.
                        GroupInfoContent.GroupUser user = ChatDataManager.getInstance().getGroupUser(content.getValue().getValue());
                        if (user != null) {
                            ActivityNavigator.startUserInfo(CrmCustomerInfoActivity.this, user);

                            // Replaces the row text with the member's current nickname after
                            // opening their profile.
                            itemView.setTextContent(user.getNickname());
                        } else {
                            CommonUtils.showToast("该用户已被移除公司",10);
                        }
                    }
                });
            } else if (content.getValue().getType().equals("15")) { // group
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ActivityNavigator.startGroupSetting(CrmCustomerInfoActivity.this,
                                content.getValue().getValue());
                    }
                });
            } else if (content.getValue().getType().equals("20")) { // location
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map opens only when exactly two values exist; index 1 is passed
                        // before index 0, so the stored order must match what startUserMap
                        // expects.
                        if (content.getValue().getValues() != null && content.getValue().getValues().size() == 2) {
                            ActivityNavigator.startUserMap((Activity) CrmCustomerInfoActivity.this, "",
                                    content.getValue().getValues().get(1),
                                    content.getValue().getValues().get(0), (CheckinListContent.CheckinItemContent) null);
                        }
                    }
                });
            } else if (content.getValue().getType().equals("22") || content.getValue().getType().equals("23")) { // phone
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setLabel(content.getValue().getValue());

                    }
                });
            } else if (content.getValue().getType().equals("21")) { // email
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new EmailSender(CrmCustomerInfoActivity.this, "", content.getValue().getValue()).send();
                    }
                });
            }
        } else if (content.getValue().getValues() != null && !content.getValue().getValues().isEmpty()) {
            // One id opens that member or group directly; more than one opens a list screen with
            // all of them.
            if (content.getValue().getType().equals("24")) { // atmember
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A single member is looked up in the shared user data; a missing user
                        // gives the same toast as the single-member link type.
                        if (content.getValue().getValues().size() == 1) {
                            GroupInfoContent.GroupUser item = ChatDataManager.getInstance().getGroupUser(content.getValue().getValues().get(0));
                            if (item != null) {
                                ActivityNavigator.startUserInfo(CrmCustomerInfoActivity.this, item);
                            } else {
                                CommonUtils.showToast("该用户已被移除公司",10);
                            }
                        } else {
                            ActivityNavigator.startMemberList(CrmCustomerInfoActivity.this,
                                    content.getValue().getValues(),
                                    "");
                        }
                    }
                });
            } else if (content.getValue().getType().equals("25")) { // atgroup
                image.setVisibility(View.VISIBLE);
                settingRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (content.getValue().getValues().size() == 1) {
                            ActivityNavigator.startGroupSetting(CrmCustomerInfoActivity.this,
                                    content.getValue().getValues().get(0));
                        } else {
                            ActivityNavigator.startDepartmentList(CrmCustomerInfoActivity.this,
                                    content.getValue().getValues());
                        }
                    }
                });
            }
        }
    }

    /**
     * Draws a multiple-choice field: the title in grey, then one option row per selected value, or
     * the hint when none are selected.
     */
    private void addMultipleField(final ShenpiCustomItemContent content){
        View view = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        configRoot.addView(view);

        ImageView image = (ImageView)view.findViewById(R.id.application_arrow);
        image.setVisibility(View.GONE);

        TextView title = (TextView)view.findViewById(R.id.setting_title);
        title.setTextColor(0xffaaaaaa);
        title.setText(content.getName());

        LinearLayout root = (LinearLayout)view.findViewById(R.id.setting_mutiple_root);
        fillMultipleOptions(content, root);

        view.setTag(content);
    }

    /**
     * Rebuilds the option rows inside root; removeAllViews makes it safe to call again on the same
     * root.
     */
    private void fillMultipleOptions(final ShenpiCustomItemContent content, LinearLayout root){
        // Only code 8 shows a check icon on each option; codes 7 and 16 show plain text.
        final boolean single = content.getValue().getType().equals("8");
        root.removeAllViews();

        if (content.getValue().getValues() != null && !content.getValue().getValues().isEmpty()) {
            for (String val : content.getValue().getValues()) {
                addOptionItem(val, false, single, root);
            }

        } else {
            // An empty selection shows one greyed hint row with no icon in place of options.
            addOptionItem(getHintText(content), true, single, root);
        }
    }

    /**
     * Inflates one option row into root; mask marks a hint row, which is grey with no icon, while
     * real values are dark and show the icon only when single is true.
     */
    private void addOptionItem(String val, boolean mask, boolean single, LinearLayout root){
        View addressbar_mutiple = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);

        ImageView check = (ImageView)addressbar_mutiple.findViewById(R.id.mutiple_icon);
        TextView text = (TextView) addressbar_mutiple.findViewById(R.id.mutiple_text);
        text.setText(val);
        root.addView(addressbar_mutiple);

        // The hint check comes first so a hint row never shows a check icon, even for code 8.
        if (mask) {
            check.setVisibility(View.GONE);
            text.setTextColor(0xffaaaaaa);
        } else {
            text.setTextColor(0xff333333);
            if (single) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens a titled action dialog for one phone number; the chosen item dismisses the dialog and
     * then calls, sends SMS to or copies the number, chosen by comparing the picked label.
     */
    private void setLabel(final String number){
        final List<CharSequence> list = new ArrayList<CharSequence>();

        // Four labels are added; the click handler picks its action by comparing the chosen
        // label's text.
        list.add(""); list.add(""); list.add(""); list.add("");

        final CharSequence[] items = list.toArray( new CharSequence[ list.size() ] );
        AlertDialog.Builder builder = DialogUtils2.createTitledDialog(CrmCustomerInfoActivity.this, "");

        // items is final because the click callback reads the picked label from it by index.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Dismissed first so the dialog is closed before another activity starts.
                dialog.dismiss();
                CharSequence text = items[item];

                if (text.equals("")) {
                    // The CALL action dials at once and needs the call-phone permission at
                    // runtime; the number is added to a prefix string.
                    Intent phoneIntent =  new Intent("android.intent.action.CALL", Uri.parse("" + number));
                    startActivity(phoneIntent);
                } else if (text.equals("")) {
                    // The smsto scheme with ACTION_SENDTO opens a messaging app addressed to the
                    // number with an empty body.
                    Uri smsToUri = Uri.parse("smsto:" + number);
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                    smsIntent.putExtra("sms_body", "");
                    startActivity(smsIntent);
                } else if (text.equals("")) {

                    // Uses the base class's top activity as the context for the clipboard copy,
                    // then shows its success text.
                    CommonUtils.copyToClipboard((Context) GroupsBaseActivity.topActivity, number,
                            "号码复制成功");

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
