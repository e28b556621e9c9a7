/*
 * Lists four support options taken from string resources and gives each row its own icon and tap
 * action. The adapter finds a row's option by comparing the row's text with the same resource
 * strings, so the text decides both icon and action. Tapping the options starts a chat with a
 * fixed support user, opens the dialer, sends mail through restoreConnection, or copies a group
 * number to the clipboard.
 */
package com.smart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.EmailSender;
import com.smart.content.GroupFileListContent;
import com.smart.custom.KeyedBaseAdapter;

import java.util.ArrayList;

public class CustomerServiceActivity extends GroupsBaseActivity {
    private LinearLayout    titleLeftButton;
    private TextView        titleText;
    private ListView        serviceList;
    /**
     * The order of the add calls in onCreate sets the row order; all four entries are added before
     * bindViews attaches the adapter.
     */
    private ArrayList<String> services = new ArrayList<String>();
    private ServiceAdapter  adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);

        services.add(getString(R.string.service_online));
        services.add(getString(R.string.service_telephone));
        services.add(getString(R.string.service_email));
        services.add(getString(R.string.service_qq));
        bindViews();
    }

    private void bindViews() {
        titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CustomerServiceActivity.this.finish();
            }
        });
        serviceList = (ListView)findViewById(R.id.customer_service_list);
        titleText = ((TextView) findViewById(R.id.groups_titlebar_left_text));
        titleText.setText("客服");
        adapter = new ServiceAdapter();
        serviceList.setAdapter(adapter);
    }

    @Override
    public void onUserChanged(boolean isLogout) {
    }
    
    public void restoreConnection(){
        // Builds an EmailSender for this activity with a fixed recipient and two empty strings,
        // and sends at once; the email row's tap calls this.
        EmailSender sender = new EmailSender(this, "support@helpdesk.example", "", "");
        sender.send();
    }
    
    /**
     * Reads the outer services list, and getCount gives 0 for a null list.
     */
    public class ServiceAdapter extends KeyedBaseAdapter {

        @Override
        public int getCount() {
            return (services == null) ? 0 : services.size();
        }

        @Override
        public Object getItem(int position) {
            return (services == null) ? null : services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row shares id 0.
            return 0;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {

            final ServiceItemHolder holder;

            // A fresh row is inflated only when there is no recycled view; otherwise the holder
            // stored in the view's tag is reused.
            if (v == null) {
                holder = new ServiceItemHolder();
                v = getLayoutInflater().inflate(R.layout.listarray_customer_service, null);
                holder.icon = (ImageView) v.findViewById(R.id.service_image);
                holder.typeText = (TextView) v.findViewById(R.id.service_type);
                holder.itemRoot = (LinearLayout) v.findViewById(R.id.service_item_root);
                v.setTag(holder);
            } else {
                holder = (ServiceItemHolder) v.getTag();
            }

            // The row shows the option's text as is, and the same text is compared below to pick
            // the icon and action.
            holder.typeText.setText(services.get(pos));

            // Each branch sets a background icon and replaces the root's click listener, so a
            // recycled row takes the action of its new position.
            if (services.get(pos).equals(getString(R.string.service_online))) {
                holder.icon.setBackgroundResource(R.drawable.service_online);
                holder.itemRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The chat is started only when the signed-in user is not the fixed
                        // support account itself, so a tap from that account does nothing.
                        if(!currentUser.getId().equals("52396ae0f5b787a72000000c")){
                            ActivityNavigator.startUserChat((Activity) CustomerServiceActivity.this, "52396ae0f5b787a72000000c", "客服小梦", "https://cdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg", (GroupFileListContent.GroupFileContent)null, "");
                        }
                    }
                });
            } else if (services.get(pos).equals(getString(R.string.service_telephone))) {
                holder.icon.setBackgroundResource(R.drawable.service_telephone);
                holder.itemRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in, and
                        // Android requires no permission for it.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                        startActivity(intent);
                    }
                });
            } else if (services.get(pos).equals(getString(R.string.service_email))) {
                holder.icon.setBackgroundResource(R.drawable.service_email);
                holder.itemRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The mail action goes through restoreConnection, which builds and sends
                        // the email.
                        restoreConnection();
                    }
                });
            } else if (services.get(pos).equals(getString(R.string.service_qq))) {
                holder.icon.setBackgroundResource(R.drawable.share_qq_icon);
                holder.itemRoot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Copies the QQ group number to the clipboard and says so.
                        CommonUtils.copyToClipboard((Context) CustomerServiceActivity.this, "100000000",
                                "QQ群号已经复制到剪贴板，可以通过QQ客户端申请加入该群");
                    }
                });
            }
            return v;
        }

        /**
         * Holds the icon, text and root views of one option row so recycled rows skip
         * findViewById.
         */
        public class ServiceItemHolder {
            ImageView icon;
            TextView  typeText;
            LinearLayout itemRoot;
        }
    }
}
