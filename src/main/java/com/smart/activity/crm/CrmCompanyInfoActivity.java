/*
 * Shows the read-only details of one CRM company passed whole in the intent: logo, names,
 * industry, location, website, scale, description, attachments, phones and emails. bindCompany
 * fills every view from the company field. It runs again when request code 66 returns RESULT_OK,
 * and the updated company then also becomes this screen's result under the same key the detail
 * screen reads. The edit button is shown only when onUserChanged finds that the current user
 * manages a cached customer of this company.
 */
package com.smart.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.AttachmentListController;
import com.smart.base.DefaultBitmaps;
import com.smart.content.CrmCompanyDetailContent;
import com.smart.content.CustomerListContent;
import com.smart.content.UploadFileResultContent;
import com.smart.custom.CircleAvatar;
import com.smart.service.ChatDataManager;

public class CrmCompanyInfoActivity extends GroupsBaseActivity {

	/**
	 * Arrives serialized in the intent and is replaced after an edit. Every bind method reads it,
	 * so it must be non-null before bindCompany runs.
	 */
	private CrmCompanyDetailContent company = null;

	private LinearLayout editButton;
	private TextView editText;

	private CircleAvatar companyAvatar;
	private TextView nameText, aliasText, industryText, locationText, websiteText, scaleText, descriptionText;
	private LinearLayout phoneContainer, emailContainer;
	private HorizontalScrollView picScroll;
	private LinearLayout picContainer, fileContainer;
	private AttachmentListController atcList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crm_company_info);

        company = (CrmCompanyDetailContent) getIntent().getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");

		initViews();

        bindCompany();
    }

	private void initViews() {

		companyAvatar = (CircleAvatar) findViewById(R.id.company_avatar);
		nameText = (TextView) findViewById(R.id.company_name);
		aliasText = (TextView) findViewById(R.id.company_nickname);
		industryText = (TextView) findViewById(R.id.company_industry);
		locationText = (TextView) findViewById(R.id.company_location);
		websiteText = (TextView) findViewById(R.id.company_web);
		scaleText = (TextView) findViewById(R.id.company_scale);
		descriptionText = (TextView) findViewById(R.id.company_describe);
		phoneContainer = (LinearLayout) findViewById(R.id.company_phone_root);
		emailContainer = (LinearLayout) findViewById(R.id.company_email_root);
		picScroll = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picContainer = (LinearLayout) findViewById(R.id.pic_root);
		fileContainer = (LinearLayout) findViewById(R.id.file_root);

		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("公司");

        // The upload and delete callbacks are empty; here the controller only lists the company's
        // files.
        atcList = new AttachmentListController(this, false, picScroll, picContainer, fileContainer, null,
                new AttachmentListController.ActionListener() {
                    @Override
                    public void onUploadResult(Object context, UploadFileResultContent content, String filePath) {
                    }

                    @Override
                    public void onDelete(Object context) {
                    }
                });

		editText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		editText.setText("编辑");
		editButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens the edit screen with the company currently bound, so a second edit starts
                // from the last saved values.
                ActivityNavigator.startCrmCreateCompany(CrmCompanyInfoActivity.this, company);
			}
		});
	}

    /**
     * Can run more than once: text fields are overwritten, and the contact blocks are cleared
     * before they are refilled.
     */
    private void bindCompany() {
        ImageLoader.getInstance().displayImage(company.getLogo(), companyAvatar,
                DefaultBitmaps.getTransparent(), resourceHolder);

        nameText.setText(company.getTitle());
        aliasText.setText(company.getAlias());
        industryText.setText(company.getCategory());

        // An empty country or China shows province, city and address. With an empty city the city
        // is left out and two spaces separate province and address, as in "P  X"; other countries
        // show country and address only.
        if (company.getCountry().equals("") || company.getCountry().equals("中国")) {
            if (company.getCity().equals("")) {
                locationText.setText(company.getProvince() + "  " + company.getAddress());
            } else {
                locationText.setText(company.getProvince() + " " + company.getCity() + " " + company.getAddress());
            }
        } else {
            locationText.setText(company.getCountry() + " " + company.getAddress());
        }

		websiteText.setText(company.getWebsite());
		// Turns web addresses in the text into tappable links.
		Linkify.addLinks(websiteText, Linkify.WEB_URLS);

        scaleText.setText(company.getLevel());
        descriptionText.setText(company.getDescr());

        atcList.setFileItems(company.getFiles());

        bindPhones();
		bindEmails();
    }

    /**
     * True when any cached customer belongs to this company and lists the current user as a
     * manager. It scans the whole cached list on each call.
     */
    private boolean isCompanyManager() {
        // 当前用户是否为该公司某个客户的负责人
        for (CustomerListContent.CustomerItemContent item : ChatDataManager.getInstance().getCustomerList()) {
            if (item.getCustomer_com_id().equals(company.getId()) &&
                    item.isCustomerManager(currentUser.getId())) {
                return true;
            }
        }
        return false;
    }

	private void bindPhones() {
		// A null or empty list hides the whole phone block.
		if (company.getPhones() != null && !company.getPhones().isEmpty()) {
			 phoneContainer.setVisibility(View.VISIBLE);
            // Rows from an earlier bind are removed so that rebinding after an edit does not
            // duplicate them.
            phoneContainer.removeAllViews();

			for (String phone : company.getPhones()) {
				View view = getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
				((TextView)view.findViewById(R.id.contact_name)).setText("电话");

				TextView textView = (TextView)view.findViewById(R.id.contact_text);
				textView.setText(phone);
				Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);

				phoneContainer.addView(view);
			}
		} else {
			phoneContainer.setVisibility(View.GONE);
		}
	}

	private void bindEmails() {
		// Same rules as bindPhones: an empty or null list hides the block, and old rows are
		// cleared before refilling, with email links instead of phone links.
		if (company.getEmails() != null && !company.getEmails().isEmpty()) {
            emailContainer.setVisibility(View.VISIBLE);
            emailContainer.removeAllViews();

			for (String email : company.getEmails()) {
				View view = getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
				((TextView)view.findViewById(R.id.contact_name)).setText("Email");

				TextView textView = (TextView)view.findViewById(R.id.contact_text);
				textView.setText(email);
				Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);

				emailContainer.addView(view);
			}
		} else {
			emailContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 66) {
            if (resultCode == RESULT_OK) {
                company = (CrmCompanyDetailContent) resultIntent.getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
                bindCompany();

                // Passes the edited company back to whoever started this screen, under the same
                // key used for its input.
                Intent data = new Intent();
                data.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", company);
                setResult(RESULT_OK, data);
            }
        }
	}

	/**
	 * Edit access is decided here rather than in onCreate; until this runs, the edit button keeps
	 * the visibility set in its layout.
	 */
	@Override
	public void onUserChanged(boolean online) {
		if (isCompanyManager()) {
			editButton.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.GONE);
		}
	}
}
