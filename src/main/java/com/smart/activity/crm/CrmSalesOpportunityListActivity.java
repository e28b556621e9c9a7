/*
 * Shows one pull-to-refresh list of sales opportunities for the target id and list type taken from
 * the intent. The list loads 20 items per page through TypedRequest. Page 1 comes from
 * pull-to-refresh, from restoreConnection, or from a result with code 71; later pages come from
 * the load-more footer, which computes the next page from the items already held. A footer row
 * shows how many entries the user may not view, and pull-to-refresh is disabled while that row is
 * visible. A result with code 72 updates the matching item in place instead of reloading. If the
 * user is not in the CRM, an overlay is shown instead of the empty hint.
 */
package com.smart.activity.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.CommonUtils;
import com.smart.base.CrmDisableOverlay;
import com.smart.base.Router;
import com.smart.base.adapter.SalesOpportunityAdapter;
import com.smart.content.BaseContent;
import com.smart.content.CustomerListContent;
import com.smart.content.SaleStepContent;
import com.smart.content.SalesOpportunityDetailContent;
import com.smart.content.SalesOpportunityListContent;
import com.smart.custom.LoadMoreFooter;
import com.smart.request.RequestCallback;
import com.smart.request.TypedRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CrmSalesOpportunityListActivity extends GroupsBaseActivity {

    /**
     * List types read from the intent extra. In this class only TYPE_CUSTOMER changes behaviour,
     * and only in how the create route is chosen.
     */
    public static final int TYPE_OWN = 0;
    public static final int TYPE_CUSTOMER = 1;//客户相关的
    public static final int TYPE_ALL = 2;

    /**
     * Root of the footer row for the no-permission count; its height is set to 0 to hide it.
     */
    private RelativeLayout footerRoot;
    private TextView footerText;

    private TextView titleText;
    private TextView rightTitleText;
    private LinearLayout leftButton;
    private LinearLayout rightButton;
    private PullToRefreshListView listView;
    private SalesOpportunityAdapter listAdapter;
    private LoadMoreFooter loadMoreHelper;
    private CrmDisableOverlay loginHelper;

    // 界面数据
    private ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent> opportunities = new ArrayList<SalesOpportunityDetailContent.SalesOpportunityContent>();
    // 后台请求数据
    private TypedRequest listTask = null;
    /**
     * Sent with every page request; for TYPE_CUSTOMER it is also looked up as a customer id when
     * creating.
     */
    private String targetId = "";
    /**
     * Defaults to 0 (TYPE_OWN) when the intent has no type extra.
     */
    private int listType;//列表类型 1 客户相关

    // ------------------------------ 生命周期方法 Begin-------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_sales_opportunity_list);
        // getStringExtra gives null when the extra is absent.
        targetId = getIntent().getStringExtra("INTENT_SALE_OPPORTUNITY_TARGET_ID_KEY");
        listType = getIntent().getIntExtra("INTENT_SALE_OPPORTUNITY_TYPE_KEY", 0);
        initViews();
    }

    // ------------------------------ 生命周期方法 End --------------------------------------------------

    // ------------------------------ 初始化方法 Begin -------------------------------------------------

    private void initViews() {
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("销售机会");
        rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
        rightTitleText.setText("新建");
        leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.checkCrmAccess(CrmSalesOpportunityListActivity.this, "")) {
                    //如果是客户相关的 是否客户经理
                    if (listType == TYPE_CUSTOMER) {
                        // Only a manager of this customer gets a create route carrying targetId. A
                        // missing customer or any other user falls back to "0", as do non-customer
                        // lists.
                        CustomerListContent.CustomerItemContent customerItem = ChatDataManager.getInstance().getCustomerItem(targetId);
                        if (customerItem != null && customerItem.isCustomerManager(currentUser.getId())) {
                            Router.getInstance().open("opportunity/create/" + targetId);
                        } else {
                            Router.getInstance().open("opportunity/create/0");
                        }
                    } else {
                        Router.getInstance().open("opportunity/create/0");
                    }
                }
            }
        });

        // 列表
        listView = (PullToRefreshListView) findViewById(R.id.sales_opportunity_list);
        // Pull-to-refresh always reloads from page 1.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                restoreConnection();
            }
        });

        listAdapter = new SalesOpportunityAdapter(CrmSalesOpportunityListActivity.this);

        // The row is attached as a list footer once. showNoAuthCount later sizes it, and 0 height
        // hides it.
        View sectionView = getLayoutInflater().inflate(R.layout.listarray_crm_sale_target_section, null);
        listView.addFooterView(sectionView);
        footerRoot = (RelativeLayout) sectionView.findViewById(R.id.section_root);
        footerText = (TextView) sectionView.findViewById(R.id.section_text);
        loadMoreHelper = new LoadMoreFooter(CrmSalesOpportunityListActivity.this, listView, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The next page comes from the number of items held: with 40 loaded, 40 / 20 + 1 =
                // 3. The footer offers this only after a full page of 20, so the count is a
                // multiple of 20 when clicked.
                loadPage(opportunities.size() / 20 + 1);
            }
        });

        listView.setAdapter(listAdapter);
        // A non-member gets the overlay; a member gets the list's empty hint.
        if (!ChatDataManager.getInstance().isUserInCrm(currentUser.getId())) {
            loginHelper = new CrmDisableOverlay(CrmSalesOpportunityListActivity.this);
            loginHelper.show();
        } else {
            listView.addEmptyHintView();
        }

        // 不显示
        showNoAuthCount(0);
    }

    /**
     * A positive count shows the row at 30dp with its text and turns pull-to-refresh off. Zero or
     * a negative count collapses the row to 0dp and turns pull-to-refresh back on.
     */
    private void showNoAuthCount(int count) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerRoot.getLayoutParams();
        if (count > 0) {
            footerText.setText(count + "条无权限查看销售机会");

            params.height = CommonUtils.dpToPx(30.0F);
            listView.setEnableRefresh(false);
        } else {
            params.height = CommonUtils.dpToPx(0.0F);
            listView.setEnableRefresh(true);
        }
        footerRoot.setLayoutParams(params);
    }

    private void loadPage(final int page) {
        // A page-1 load cancels any request still running, so a refresh takes over from a pending
        // load-more.
        if (page == 1 && listTask != null) {
            listTask.cancel();
            listTask = null;
        }

        // For later pages, a call made while a request is still running is ignored, so at most one
        // request runs at a time.
        if (listTask == null) {
            listTask = new TypedRequest(targetId, listType, page);
            listTask.setListener(new RequestCallback() {

                @Override
                public void onStart() {
                    // Only load-more shows the footer spinner; page 1 relies on the
                    // pull-to-refresh indicator.
                    if (page > 1) {
                        loadMoreHelper.showLoading();
                    }
                }

                @Override
                public void onComplete(BaseContent resp) {
                    // The handle is cleared first, on success or failure, so the next loadPage can
                    // start a request.
                    listTask = null;
                    if (page == 1) {
                        listView.finishRefresh();
                    }
                    if (CommonUtils.checkResponseSuccess(resp, CrmSalesOpportunityListActivity.this, false)) {
                        SalesOpportunityListContent content = (SalesOpportunityListContent) resp;

                        // Page 1 replaces the list; later pages append to it.
                        if (page == 1) {
                            opportunities.clear();
                        }
                        if (content.getData() != null) {

                            opportunities.addAll(content.getData());
                            // Exactly 20 items means more may follow, so the footer offers another
                            // load. Fewer means the last page was reached.
                            if (content.getData().size() == 20) {
                                // 每页显示20个，够一页再显示重新加载
                                loadMoreHelper.showClickToLoad();
                            } else {
                                // 否则认为没有更多了，隐藏加载更多界面
                                loadMoreHelper.hideFooter();
                            }
                        }

                        // 显示无权限行
                        if (page == 1) {
                            // A missing or unparseable count falls back to 0, which hides the row.
                            int noAuthCount = CommonUtils.parseIntOrDefault(content.getNoauth_count(), 0);
                            showNoAuthCount(noAuthCount);
                        }

                        // The adapter receives the full accumulated list after each successful
                        // page.
                        listAdapter.setItems(opportunities);
                    } else {
                        // On failure of a later page the footer stays clickable for a retry; a
                        // failed page 1 hides it.
                        if (page > 1) {
                            loadMoreHelper.showClickToLoad();
                        } else {
                            loadMoreHelper.hideFooter();
                        }
                    }
                }
            });
            // The request starts here. Its callback clears listTask again, which allows the next
            // load.
            listTask.execute2();
        }
    }
    // ------------------------------ 初始化方法 End ---------------------------------------------------

    // ------------------------------ 事件方法 Begin ---------------------------------------------------
    public void restoreConnection() {
        // Reloads the list from page 1.
        loadPage(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 68 && resultCode == Activity.RESULT_OK) {
            String saleSourceVal = data.getStringExtra("INTENT_SOURCE_NAME_KEY");
        } else if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            SaleStepContent.SaleStep saleStep = (SaleStepContent.SaleStep) data.getSerializableExtra("INTENT_PHASE_NAME_KEY");
        } else if (requestCode == 71 && resultCode == Activity.RESULT_OK) {
            // Code 71 with RESULT_OK reloads the whole list.
            restoreConnection();
        } else if (requestCode == 72 && resultCode == Activity.RESULT_OK) {
            // Code 72 returns an edited opportunity. The first item with the same id gets its
            // customer, estimated and real sums, name and sale phase key and value copied over,
            // and the adapter is then told to redraw.
            SalesOpportunityDetailContent.SalesOpportunityContent moudule = (SalesOpportunityDetailContent.SalesOpportunityContent) data.getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
            if (opportunities != null) {
                for (SalesOpportunityDetailContent.SalesOpportunityContent content : opportunities) {
                    // Items with other ids are skipped; if none match, the list is left as it was
                    // but still redrawn.
                    if (!content.getId().equals(moudule.getId())) {
                        continue;
                    }
                    content.setCustomer_id(moudule.getCustomer_id());
                    content.setEstimated_deal_sum(moudule.getEstimated_deal_sum());
                    content.setReal_deal_sum(moudule.getReal_deal_sum());
                    content.setName(moudule.getName());
                    content.setSale_phase_key(moudule.getSale_phase_key());
                    content.setSale_phase_value(moudule.getSale_phase_value());
                    break;
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    // ------------------------------ 事件方法 End -----------------------------------------------------

    @Override
    public void onUserChanged(boolean isCurrentUser) {

    }
}
