/*
 * Shows one CRM customer company: a header with its logo, name and industry, then a single list
 * that mixes section titles, the company's customers, a row for adding a customer, and its sales
 * opportunities. onCreate reads the company id from the intent, builds the views and calls
 * loadCompany. The response fills both the shared items list and the header, and the adapter reads
 * items by position, choosing a row layout from each element's runtime type. Further opportunity
 * pages are fetched through the footer and appended to the end of items. Results from screens
 * started here either redraw the header with an edited company or reload everything.
 */
package com.smart.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.image.ImageLoader;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.Router;
import com.smart.content.BaseContent;
import com.smart.content.CrmCompanyDetailContent;
import com.smart.content.CrmCustomerCompanyDetailContent;
import com.smart.content.CustomerListContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.SalesOpportunityListContent;
import com.smart.custom.CircleAvatar;
import com.smart.custom.LoadingView;
import com.smart.custom.LoadMoreFooter;
import com.smart.request.KeyedRequest;
import com.smart.request.NamedPagedRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CrmCompanyDetailActivity extends GroupsBaseActivity {

	/**
	 * Section titles are stored in items as plain strings and shown exactly as they are by
	 * buildSectionView.
	 */
	private static final String CUSTOMER_SECTION = "客户";
	/**
	 * Marker string placed in items where the add-customer row goes. getItemViewType tells it
	 * apart from section titles only by comparing against this exact value, so no section title
	 * may equal it.
	 */
	private static final String NEW_CUSTOMER_SECTION_KEY = "SECTION_NEW_CUSTOMER";
	private static final String OPPORTUNITY_SECTION = "销售机会";

	/**
	 * Rows in display order: section title strings, the marker string, customer items and
	 * opportunity items. bindItems rebuilds it and loadMoreOpportunities grows it.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	/**
	 * Stays null until the first successful load. loadCompany's onStart relies on that to show the
	 * full-screen loading view only on the first load.
	 */
	private CrmCompanyDetailContent company = null;

	private ListView listView;
	private LoadingView loadingView;

	private RelativeLayout companyInfoRoot;
	private CircleAvatar companyAvatar;
	private TextView companyName;
	private TextView companyIndustry;

	private LoadMoreFooter paginator;
	private CompanyItemAdapter adapter;

	private String companyId = "";
	/**
	 * Number of the last opportunity page already in items. The company load counts as page 1, and
	 * each successful extra page adds one.
	 */
	private int pageIndex = 1;
	/**
	 * Non-null only while a page request is in flight, so repeated footer clicks cannot start a
	 * second request.
	 */
	private NamedPagedRequest opportunityRequest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crm_company_detail);

		// Whatever string the caller put under this key is sent unchanged in both the company
		// request and the page requests.
		companyId = getIntent().getStringExtra("INTENT_CRM_COMPANY_ID_KEY");

		initViews();

		loadCompany();
	}

    private void initViews() {

        ((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("公司");

        listView = (ListView) findViewById(R.id.company_list);
        loadingView = (LoadingView) findViewById(R.id.wait_loading);

		View view = this.getLayoutInflater().inflate(R.layout.head_crm_company_detail, null);
		// The header is added before setAdapter below, which is the order older ListView versions
		// require for header views.
		listView.addHeaderView(view);

		companyInfoRoot = (RelativeLayout) view.findViewById(R.id.company_info_root);
		companyAvatar = (CircleAvatar) view.findViewById(R.id.company_avatar);
		companyName = (TextView) view.findViewById(R.id.company_name);
		companyIndustry = (TextView) view.findViewById(R.id.company_industry);

        // The footer's click loads the next opportunity page; whether the footer shows at all is
        // decided after each response.
        paginator = new LoadMoreFooter(this, listView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreOpportunities();
            }
        });

        adapter = new CompanyItemAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Fetches the company, its customers and its first opportunities, then rebuilds the screen
     * from the response. It also refreshes the screen when request code 74 returns RESULT_OK.
     */
    private void loadCompany() {

        KeyedRequest request = new KeyedRequest(companyId);
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                // On a reload the current list stays visible instead of being swapped for the
                // loading view.
                if (company == null) {
                    loadingView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete(BaseContent result) {
                // Any failure, including one on a later reload, closes the screen instead of
                // leaving stale or empty content.
                if (CommonUtils.checkResponseSuccess(result, CrmCompanyDetailActivity.this, false)) {
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    CrmCustomerCompanyDetailContent detail = (CrmCustomerCompanyDetailContent) result;
                    company = detail.getData().getCom_info();

                    // 更新缓存中的客户公司
                    ChatDataManager.getInstance().upsertCrmCompany(company.getId(), company.getTitle(), company.getAlias());

                    // A fresh load restarts paging, so the next footer click asks for page 2.
                    pageIndex = 1;
                    // A first batch of 20 or more opportunities is taken to mean more may exist.
                    // For example, 20 shows the click-to-load footer, while 12 or a null list
                    // hides it.
                    if (detail.getData().getSale_chance_list() != null &&
                            detail.getData().getSale_chance_list().size() >= 20) {
                        paginator.showClickToLoad();
                    }
                    else {
                        paginator.hideFooter();
                    }

                    // bindItems only refills items; the list is redrawn by the
                    // notifyDataSetChanged in bindHeader, so bindHeader must run after it.
                    bindItems(detail);
                    bindHeader();
                }
                else {
                    finish();
                }
            }
        });
        request.execute2();
    }

    /**
     * Lays out items as: customer title, customers, add-customer marker, opportunity title,
     * opportunities. With 2 customers and 3 opportunities that makes 8 items; with none, the 3
     * fixed entries remain, so both titles and the add row always show. Keeping opportunities last
     * lets loadMoreOpportunities append later pages at the end.
     */
    private void bindItems(CrmCustomerCompanyDetailContent detail) {
        items.clear();

        items.add(CUSTOMER_SECTION);

        if (detail.getData().getCustomers() != null && !detail.getData().getCustomers().isEmpty()) {
            items.addAll(detail.getData().getCustomers());
        }

        items.add(NEW_CUSTOMER_SECTION_KEY);
        items.add(OPPORTUNITY_SECTION);

        if (detail.getData().getSale_chance_list() != null && !detail.getData().getSale_chance_list().isEmpty()) {
            items.addAll(detail.getData().getSale_chance_list());
        }
    }

    /**
     * Redraws the list and fills the header from company. onActivityResult also calls it alone
     * after an edit, so it must not depend on a fresh response.
     */
    private void bindHeader() {

        adapter.notifyDataSetChanged();

        ImageLoader.getInstance().displayImage(company.getLogo(), companyAvatar,
                DefaultBitmaps.getGroupDefaultHead(), resourceHolder);

        companyName.setText(company.getTitle());
        companyIndustry.setText(company.getCategory());

        // The listener reads the field at click time, so it passes whichever company was bound
        // last.
        companyInfoRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.startCrmCompanyInfo(CrmCompanyDetailActivity.this, company);
            }
        });
    }

    /**
     * Requests page pageIndex + 1 of the opportunities and appends it. It does nothing while an
     * earlier page request is pending.
     */
    private void loadMoreOpportunities() {
        if (opportunityRequest == null) {
            opportunityRequest = new NamedPagedRequest(companyId, pageIndex + 1);
            opportunityRequest.setListener(new RequestCallback() {
                @Override
                public void onStart() {
                    paginator.showLoading();
                }

                @Override
                public void onComplete(BaseContent result) {
                    // Cleared first, on success and failure alike, so the footer can start the
                    // next request.
                    opportunityRequest = null;

                    if (CommonUtils.checkResponseSuccess(result, CrmCompanyDetailActivity.this, false)) {
                        SalesOpportunityListContent oppList = (SalesOpportunityListContent) result;

                        // Same page-size rule as the first load: a short page, such as 7 items,
                        // hides the footer, while a full page of 20 keeps it clickable.
                        if (oppList.getData().size() < 20) {
                            paginator.hideFooter();
                        } else {
                            paginator.showClickToLoad();
                        }

                        // Counted only on success. After a failure pageIndex is unchanged, so the
                        // next click retries the same page.
                        pageIndex++;

                        items.addAll(oppList.getData());
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        // On failure the footer returns to click-to-load so the user can retry.
                        paginator.showClickToLoad();
                    }
                }
            });
            opportunityRequest.execute2();
        }
    }

    /**
     * Left empty: nothing on this screen reacts to the user's online state.
     */
    @Override
    public void onUserChanged(boolean online) {
    }

    /**
     * Adapter over the shared items list. Each position's row type comes from its element's class,
     * and getView passes the position to the matching build method, which reuses convertView
     * through a ViewHolder tag.
     */
    public class CompanyItemAdapter extends BaseAdapter {

        private final static int TYPE_SECTION = 0;
        private final static int TYPE_CUSTOMER = 1;
        private final static int TYPE_NEW_CUSTOMER = 2;
        private final static int TYPE_OPPORTUNITY = 3;
        private final static int TYPE_OTHER = 4;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == TYPE_SECTION) {
                return buildSectionView(position, convertView);
            }
            else if (type == TYPE_CUSTOMER) {
                return buildCustomerView(position, convertView);
            }
            else if (type == TYPE_NEW_CUSTOMER) {
                return buildNewCustomerView(position, convertView);
            }
            else if (type == TYPE_OPPORTUNITY) {
                return buildOpportunityView(position, convertView);
            }
            else {
                return null;
            }
        }

        /**
         * Customer and opportunity items are matched by class. Strings are the add-customer row
         * when they equal the marker and a section title otherwise; anything else is TYPE_OTHER,
         * for which getView returns null.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof CustomerListContent.CustomerItemContent) {
                return TYPE_CUSTOMER;
            }
            else if (item instanceof String) {
                if (((String) item).equals(NEW_CUSTOMER_SECTION_KEY)) {
                    return TYPE_NEW_CUSTOMER;
                }
                else {
                    return TYPE_SECTION;
                }
            }
            else if (item instanceof SalesOpportunityDetailContent.SalesOpportunityContent) {
                return TYPE_OPPORTUNITY;
            }
            else {
                return TYPE_OTHER;
            }
        }

        /**
         * Returns 4, which covers the row types 0 to 3 that getView builds. ListView therefore
         * passes back only a convertView inflated for the same type, so the tag cast to ViewHolder
         * matches its layout.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_OTHER;
        }


        /**
         * Builds a customer row showing the name, the avatar and the owner names joined from the
         * owner uids.
         */
        private View buildCustomerView(int position, View convertView) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_company_customer, null);

                vh = new ViewHolder();
                vh.customerRoot = (RelativeLayout) convertView.findViewById(R.id.customer_root);
                vh.customerAvatar = (CircleAvatar) convertView.findViewById(R.id.customer_avatar);
                vh.customerName = (TextView) convertView.findViewById(R.id.customer_name);
                vh.customerOwner = (TextView) convertView.findViewById(R.id.customer_owner);

                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final CustomerListContent.CustomerItemContent item = (CustomerListContent.CustomerItemContent) getItem(position);

            vh.customerName.setText(item.getName());

            // An empty id gets a fixed avatar and no click target. The listener is cleared
            // explicitly because a recycled row may still carry the previous customer's listener.
            if (item.getId().equals("")) {
                vh.customerAvatar.setImageResource(R.drawable.avatar_no_visible);
                vh.customerRoot.setOnClickListener(null);
            } else {
                ImageLoader.getInstance().displayImage(item.getAvatar(), vh.customerAvatar,
                        DefaultBitmaps.getTransparent(), resourceHolder);

                vh.customerRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the router path plus the item's id; for example, id "42" gives
                        // "customer/detail/42".
                        Router.getInstance().open("customer/detail/" + item.getId());
                    }
                });
            }

            vh.customerOwner.setText(CommonUtils.joinUserNamesFromIds(item.getOwner_uids()));

            return convertView;
        }

        /**
         * Builds an opportunity row; clicking it opens "opportunity/detail/" plus its id through
         * the router.
         */
        public View buildOpportunityView(int position, View convertView) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_sales_opportunity_item, null);
                vh.opportunityName = (TextView) convertView.findViewById(R.id.sales_opportunity_name);
                vh.opportunityCustomer = (TextView) convertView.findViewById(R.id.sales_opportunity_customer);
                vh.statusText = (TextView) convertView.findViewById(R.id.sales_opportunity_status_text);
                vh.statusMoney = (TextView) convertView.findViewById(R.id.sales_opportunity_status_money);
                vh.stateImage = (ImageView) convertView.findViewById(R.id.sales_opportunity_state_img);
                vh.opportunityRoot = (RelativeLayout) convertView.findViewById(R.id.sales_opportunity_item_root);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final SalesOpportunityDetailContent.SalesOpportunityContent opportunity = (SalesOpportunityDetailContent.SalesOpportunityContent) getItem(position);

            vh.opportunityRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Router.getInstance().open("opportunity/detail/" + opportunity.getId());
                }
            });

            vh.opportunityName.setText(opportunity.getName());

            // The customer comes from the locally cached list, not from the company response. When
            // it is not found, the fixed label in the else branch is shown instead.
            CustomerListContent.CustomerItemContent customer = ChatDataManager.getInstance().getCustomerItem(opportunity.getCustomer_id());
            String customerLabel;
            // The label is the name alone when the shown company name is empty; otherwise name and
            // company are joined by a dash, so "A" and "B" give "A-B".
            if (customer != null)
                customerLabel = customer.getShowCompanyname().equals("") ? customer.getName() :
                        customer.getName() + "-" + customer.getShowCompanyname();
            else
                customerLabel = "无权限客户";
            vh.opportunityCustomer.setText(customerLabel);
            // Both texts start empty, so a row with neither a lost flag nor a phase key clears any
            // text left over from a recycled row.
            String showText2 = "";
            String showText3 = "";
            // A lost opportunity shows its estimated sum and a fixed lost label. Otherwise a phase
            // key gives "key value%", e.g. "K 60%". At "100" it shows the real sum plus the state
            // image, and below that the estimated sum. With an empty phase key both texts stay
            // empty and stateImage is hidden.
            vh.stateImage.setVisibility(View.GONE);
            if (opportunity.getIs_miss().equals("1")) {
                showText2 = "金额 " + CommonUtils.formatDecimal(opportunity.getEstimated_deal_sum(), 2);
                vh.stateImage.setVisibility(View.GONE);
                showText3 = "机会流失";
            } else if (!opportunity.getSale_phase_key().equals("")) {
                showText3 = opportunity.getSale_phase_key() + " " + opportunity.getSale_phase_value() + "%";
                if (opportunity.getSale_phase_value().equals("100") && !opportunity.getIs_miss().equals("1")) {
                    showText2 = "金额 " + CommonUtils.formatDecimal(opportunity.getReal_deal_sum(), 2);
                    vh.stateImage.setVisibility(View.VISIBLE);
                } else {
                    showText2 = "金额 " + CommonUtils.formatDecimal(opportunity.getEstimated_deal_sum(), 2);
                    vh.stateImage.setVisibility(View.GONE);
                }
            }
            vh.statusMoney.setText(showText2);
            vh.statusText.setText(showText3);
            return convertView;
        }

        /**
         * Section rows show the stored title string itself as their text.
         */
        private View buildSectionView(int position, View convertView) {

            ViewHolder vh;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_company_section, null);

                vh = new ViewHolder();
                vh.sectionText = (TextView) convertView.findViewById(R.id.section_text);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            String item = (String) getItem(position);
            vh.sectionText.setText(item);

            return convertView;
        }

        /**
         * Builds the add-customer row. Its click listener is set again on every bind and reads
         * company at click time.
         */
        private View buildNewCustomerView(int position, View convertView) {

            ViewHolder vh;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_company_new_customer, null);

                vh = new ViewHolder();
                vh.sectionRoot = (LinearLayout) convertView.findViewById(R.id.section_root);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.sectionRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the access check fails the click stops here; any message to the user is
                    // left to CommonUtils.
                    if (!CommonUtils.checkCrmAccess(CrmCompanyDetailActivity.this, "")) {
                        return;
                    }

                    // Prefills the new customer with this company's id and title, source type "1"
                    // and top-leaders visibility "on", then opens the create screen.
                    CustomerListContent.CustomerItemContent item = new CustomerListContent.CustomerItemContent();
                    item.setCustomer_com_id(company.getId());
                    item.setCompany_name(company.getTitle());
                    item.setSource_type("1");
                    item.setIs_top_leaders_visible("on");

                    ActivityNavigator.startCrmCreateCustomer(CrmCompanyDetailActivity.this, item);
                }
            });
            return convertView;
        }

        /**
         * One holder class serves all row types. Each build method fills only its own fields,
         * which is enough because a recycled view always comes from a row of the same type.
         */
        class ViewHolder {
            // 客户
            RelativeLayout customerRoot;
            CircleAvatar customerAvatar;
            TextView customerName;
            TextView customerOwner;

            RelativeLayout itemRoot;
            TextView firstLineText;
            TextView secondLineText;
            TextView thirdLineText;
            TextView fourthLineText;

            // 销售机会
            ImageView stateImage;
            TextView opportunityName;
            TextView opportunityCustomer;
            TextView statusText;
            TextView statusMoney;
            RelativeLayout opportunityRoot;

            // 分隔符
            TextView sectionText;
            LinearLayout sectionRoot;
        }
    }

    /**
     * Request code 66 with RESULT_OK carries an edited company under the content key, and only the
     * header and list are redrawn. Code 74 with RESULT_OK triggers a full reload through
     * loadCompany; other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == 66) {
            if (resultCode == RESULT_OK) {
                company = (CrmCompanyDetailContent) resultIntent.getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
                bindHeader();
            }
        }
        else if (requestCode == 74) {
            if (resultCode == RESULT_OK) {
                loadCompany();
            }
        }
    }
}
