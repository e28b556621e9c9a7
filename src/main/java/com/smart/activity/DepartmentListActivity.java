/*
 * Lists the groups whose ids arrive in the intent extra "INTENT_GROUP_LIST_KEY", picked from the
 * full group set held by ChatDataManager. It reuses the user-execution layout and hides that
 * layout's user button, group label and divider. onCreate reads the ids, restoreConnection binds
 * the views and attaches the adapter, and refreshList then fills groupList, which the inner
 * adapter reads straight from the activity field. Tapping a row opens group settings for that
 * row's group id.
 */
package com.smart.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.DefaultBitmaps;
import com.smart.content.GroupInfoContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class DepartmentListActivity extends GroupsBaseActivity{


    private LinearLayout titleLeftBtn;
    private TextView titleText;
    private LinearLayout userExecutionBtn;
    private TextView groupExecutionText;
    private ImageView divider;
    private ListView listView;
    /**
     * Created in restoreConnection; refreshList calls notifyDataSetChanged on it, so it must exist
     * before refreshList runs.
     */
    private DepartmentAdapter adapter = null;
    /**
     * Shared with the adapter, which reads this field directly instead of holding its own copy.
     */
    private ArrayList<GroupInfoContent.GroupInfo> groupList = null;
    private ArrayList<String> groupIds = null;




    @Override
    public void onUserChanged(boolean quited) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_execution);
        // Stays null when the extra is missing, in which case loadGroups adds nothing and the list
        // shows no rows.
        groupIds = getIntent().getStringArrayListExtra("INTENT_GROUP_LIST_KEY");
        // Must come before refreshList, because refreshList uses the adapter built here.
        restoreConnection();
        refreshList();

    }

    private void restoreConnection(){
        titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("部门");
        userExecutionBtn = (LinearLayout)findViewById(R.id.user_execution_btn);
        userExecutionBtn.setVisibility(View.GONE);
        groupExecutionText = (TextView)findViewById(R.id.group_execution);
        groupExecutionText.setVisibility(View.GONE);
        divider = (ImageView)findViewById(R.id.line);
        divider.setVisibility(View.GONE);
        listView = (ListView)findViewById(R.id.group_list);
        adapter = new DepartmentAdapter();
        listView.setAdapter(adapter);


    }

    private void refreshList(){
        // Clearing the existing list keeps the same instance that the adapter reads, rather than
        // swapping it out.
        if(groupList == null){
            groupList = new ArrayList<GroupInfoContent.GroupInfo>();
        }else{
            groupList.clear();
        }

        loadGroups();
        adapter.notifyDataSetChanged();

    }

    // Keeps only the groups whose ids were passed in the intent
    private void loadGroups(){
    	// With no ids to match, groupList stays empty.
    	if (groupIds == null || groupIds.isEmpty()) {
			return;
		}	
        // Rows follow the order of getAllGroups, not the order of the passed ids, and a group
        // appears once even if its id is passed twice.
        for (GroupInfo info : ChatDataManager.getInstance().getAllGroups()) {
        	// contains on an ArrayList is a linear scan, so this costs roughly groups × ids
        	// comparisons.
        	if ((null != info) && groupIds.contains(info.getGroup_id())) {
    			groupList.add(info);
    		}
        }
       
    }


    public  class DepartmentAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Guards the window before refreshList has created the list.
            return groupList == null ? 0 : groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are 1-based positions: row 0 reports 1 and row 4 reports 5. They are not tied to
            // the group id.
            return position + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder = null;

            // The holder stored as the tag lets recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.listarray_user_execution_item, null);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.avatar = (ImageView) convertView
                        .findViewById(R.id.group_avatar);
                groupViewHolder.name =(TextView) convertView
                        .findViewById(R.id.group_name);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();



            }
            final Object temp = getItem(position);
            // Only GroupInfo items are bound; any other item leaves a recycled row showing its
            // previous content.
            if (temp instanceof GroupInfo) {
                final GroupInfo group = (GroupInfo) temp;
                groupViewHolder.name.setText(group.getGroup_name());
                ImageLoader.getInstance().displayImage(group.getGroup_pic(), groupViewHolder.avatar, DefaultBitmaps.getGroupDefaultHead(), resourceHolder);
                // Reassigned on every bind, so a recycled row opens the group it currently shows,
                // not the one it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityNavigator.startGroupSetting(DepartmentListActivity.this, group.getGroup_id());
                    }
                });
            }

            return convertView;
        }

        public class GroupViewHolder{
            ImageView avatar;
            TextView name;
        }
    }
}
