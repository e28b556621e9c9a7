/*
 * Shows the current organization's groups as a list of collapsible sections, each with a grid of
 * member avatars five to a row, plus a footer for adding a department. rebuildGroups flattens the
 * group tree into groups. MemberAdapter draws each group from that list and from the
 * expandedGroupIds set. Member cells go into recycledViews as rows scroll off and are reused when
 * rows come back. When scrolling stops or the page resumes, loadTaskCounts runs one TaskCountTask
 * at a time for visible members not yet fetched; its result fills the count maps and redraws the
 * list. onCreateView must run before setEditMode or onResume, because both use the list and the
 * adapter.
 */
package com.smart.activity.fragment;

import com.smart.request.BaseRequest;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppSettings;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.base.UserSession;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.P2PTaskCountList;
import com.smart.content.P2PTaskCountList.P2PTaskCountItem;
import com.smart.content.UserProfile;
import com.smart.custom.CircleAvatar;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class OrganizationMemberFragment extends BaseFragment {
    /**
     * Cells per grid row; measurePages divides by it, the cell loop in getView multiplies by it,
     * and fillRows splits the usable screen width by it.
     */
    private static final int MEMBERS_PER_ROW = 5;
    
    private LayoutInflater inflater = null;
    private ListView memberList = null;
    private MemberAdapter adapter = null;

    /**
     * Flat, depth-first list of groups built by rebuildGroups, where list index equals adapter
     * position; it stays null until the first rebuild, so getCount returns 0 until then.
     */
    private ArrayList<GroupInfo> groups = null;	
    /**
     * Expired-task counts by user id that the member cells actually display; onResume clears it
     * when there is no user or the setting is off.
     */
    private HashMap<String, String> userTaskCounts = new HashMap<String, String>();
    /**
     * Holds the same counts under the same keys, but serves as the record of users already
     * fetched, so loadTaskCounts skips them; it is cleared each time the selected page resumes so
     * counts are fetched again.
     */
    private HashMap<String, String> expiredTaskCounts = new HashMap<String, String>();
    /**
     * Non-null while a fetch runs; loadTaskCounts starts no new task until onPostExecute sets it
     * back to null.
     */
    private TaskCountTask taskCountTask = null;
	/**
	 * Expanded state is kept by group id rather than by position, so it survives both row
	 * recycling and group rebuilds.
	 */
	private HashSet<String> expandedGroupIds = new HashSet<String>();
	/**
	 * Pool of member cell views detached from scrapped rows; fillRows takes cells from here before
	 * inflating new ones.
	 */
	private ArrayList<View> recycledViews = new ArrayList<View>();
	private int groupBottomMargin = CommonUtils.dpToPx(10); 

    @Override
    public void bindData(GroupsBaseActivity activity, Object extra, int position, TabFragmentAdapter adapter) {
        super.bindFragment(activity, position, adapter);
    }

    /**
     * The editing flag is ignored; every call rebuilds the group list and redraws the list.
     */
    @Override
    public void setEditMode(boolean editing) { 
    	rebuildGroups();
        adapter.notifyDataSetChanged(); 
    }
 
    /**
     * On the first build only, if fewer than five groups are collected, all of them start
     * expanded, e.g. three groups means all three open; later rebuilds keep the user's choices.
     */
    private void rebuildGroups() {
    	boolean firstTime = false;
    	if( groups == null ) {
    		firstTime = true;
    		groups = new ArrayList<GroupInfo>();
    	}
    	else 
    		groups.clear();
    	
    	collectGroup(ChatDataManager.getInstance().getCurrentGroupInfo());
    	
    	if(firstTime && groups.size() < 5 ) {
    		for( GroupInfo g : groups ) 
    			expandedGroupIds.add(g.getGroup_id());
    	}
    }
    
    /**
     * Adds the group, then its children recursively, in preorder. If a group's id is already
     * listed, the walk stops there, so a group reached twice appears once and is not descended
     * into again. The check scans the whole list for each group.
     */
    private void collectGroup(GroupInfo group) {		
    	if( group == null ) return;
    	
    	//先判断是否已经在列表中
    	for( GroupInfo g : groups ) {
    		if( g.getGroup_id().equals(group.getGroup_id())) 
    			return;
    	}
    	
		groups.add(group);
		for( GroupInfo child : group.getChildGroups() ) {
			collectGroup(child);
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        this.inflater = inflater;        
        View rootView = inflater.inflate(R.layout.fragment_contact_member, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
    	memberList = (ListView)rootView.findViewById(R.id.member_list);

    	addFooter();
        adapter = new MemberAdapter();
        memberList.setAdapter(adapter);
         
        // Return the member views of a scrapped row to the reuse pool
	    memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// Each row's tag is the ViewHolder set in getView. Emptying memberRow here lets
				// getView refill the grid for whatever group the reused row shows next, because
				// getView only fills an empty grid.
				MemberAdapter.ViewHolder holder = (MemberAdapter.ViewHolder)view.getTag();
				
				if( holder.memberRow != null ) {
					for( int i = 0; i < holder.memberRow.getChildCount(); i++ ) {
						recycledViews.add(holder.memberRow.getChildAt(i));
					}
					holder.memberRow.removeAllViews();
				}
			}
        });
 
        memberList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	// Counts are fetched only when scrolling comes to rest, so rows passing by during
	        	// a fling start no requests.
	        	if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) 
	        		loadTaskCounts();
			}
		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
			}
		});  
    }

    private void loadTaskCounts() {
    	// Does nothing unless a user is present, the expire-count setting is on for that user, and
    	// no fetch is already running.
    	if( hostActivity.currentUser != null 
    			&& AppSettings.isShowContactExpireNum(hostActivity.currentUser.getId()) ) {	                	
        	if( taskCountTask == null ) {
        		// Keyed by user id, so a member who appears in several visible groups is requested
        		// only once.
        		HashMap<String,String> needLoadUserIds = new HashMap<String,String>();
        		
		        int start = memberList.getFirstVisiblePosition();
		        int end = memberList.getLastVisiblePosition();
		        
		        // Covers positions from the first visible one up to and including the last visible
		        // one, skipping the footer.
		        for( int i = start; i <= end && i < groups.size(); i++ ) {
		        	GroupInfo group = groups.get(i);
		        	
		        	if( group != null && group.getGroup_users() != null ) {
		        		for( GroupUser u : group.getGroup_users() ) {
		        			if( !this.expiredTaskCounts.containsKey(u.getUser_id() )) {
		        				needLoadUserIds.put(u.getUser_id(), u.getUser_id()); 
		        			}
		        		}
		        	}
		        }
		        
		        // For example, ids a, b and c become "a|b|c"; with nothing to load the string is
		        // empty and the task sends no request.
		        String userIds = joinIds(needLoadUserIds.values());
		        taskCountTask = new TaskCountTask(userIds);
		        taskCountTask.executeOnExecutor(BaseRequest.executor);
		    }
    	}  
    }
    
    /**
     * Puts "|" between ids but not before the first; a null or empty collection yields an empty
     * string.
     */
    private String joinIds(Collection<String> userIds) {
    	StringBuilder sb = new StringBuilder();
    	if( userIds != null ) {
    		for( String id : userIds ) {
    			if(!sb.toString().equals("")) sb.append("|");
    			sb.append(id);
    		}
    	}  
    	return sb.toString();
    }
    
    private void addFooter() {
    	View view = inflater.inflate(R.layout.listarray_organization_add_new_group_item, null, false);
    	
    	TextView getNewInvitationAddBook = (TextView)view.findViewById(R.id.add_new_group);
    	getNewInvitationAddBook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAddGroupClick();
			}
		});
    	
    	// The footer follows the last group, so list positions at or past groups.size() belong to
    	// it.
    	memberList.addFooterView(view);
    }
    
    private void onAddGroupClick() {
    	// Requires currentUser to be non-null. An organization manager creates a top-level
    	// department with an empty parent id; any other user gets the last group they manage as
    	// the parent.
    	if( hostActivity.currentUser.isOrganizationManager() ) 
	    	ActivityNavigator.startCreateDepartment(hostActivity, "");
	    else { 
	    	//查询用户管理的项目，不是总管理者（即部门管理者），则只能在他所管理的部门为最后一个部门下添加子部门
	    	ArrayList<GroupInfo> list = ChatDataManager.getInstance().getCurrentGroupInfo().getManagerGroups(hostActivity.currentUser.getId());
	    	
	    	if( list.size() > 0 )
	    		ActivityNavigator.startCreateDepartment(hostActivity, list.get(list.size()-1).getGroup_id());
	    	else 
	    		showAddGroupFailDialog();
	    }
    }
    
    private void showAddGroupFailDialog() {
		final Resources res = hostActivity.getResources();
		
		// The dialog only informs the user; its single button has no action of its own.
		DialogUtils2.createTitledDialog(hostActivity, "")
	    		.setPositiveButton(res.getString(R.string.user_has_known), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}) 
	    		.setTitle(res.getString(R.string.alarm_notification)) 
	    		.setMessage(res.getString(R.string.add_new_group_fail_prompt))
	    		.create()
	    		.show();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Rebuild the list when this page is the current one
        if( hostActivity.getSelectedIndex() == this.position||
        	hostActivity.getTabIndex() == this.position ) {	
        	hostActivity.resetSelectedIndex();  

        	// Rebuilds the groups; clearing expiredTaskCounts next makes every visible member
        	// eligible for fetching again.
        	setEditMode(false);
            expiredTaskCounts.clear();
            // The 500 ms delay lets the list lay out the rebuilt rows before loadTaskCounts reads
            // the first and last visible positions.
            memberList.postDelayed(new Runnable(){
				@Override
				public void run() {
					loadTaskCounts();
				}
            }, 500);
        }
        
        // Hides all shown counts when there is no user, or when the setting is off and counts are
        // present; the list is redrawn only in that case.
        if( hostActivity.currentUser == null 
        	|| (AppSettings.isShowContactExpireNum(hostActivity.currentUser.getId()) == false
        		&& !userTaskCounts.isEmpty()) ) {
        	userTaskCounts.clear();
        	adapter.notifyDataSetChanged();
        } 
    } 
    
    /**
     * Each adapter position is one group from groups; the footer belongs to the ListView, not to
     * this adapter.
     */
    public class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
        	return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GroupInfo group = (GroupInfo) getItem(position); 
            // Row count for this group, computed before the holder is chosen, so both new and
            // reused rows use the current group's size.
            final int pages = measurePages(group); 
            
            final ViewHolder captured; 
            if( convertView == null ) {
	            convertView = inflater.inflate(R.layout.listarray_organization_members, null);
	            
	            ViewHolder holder = new ViewHolder();
	            holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
	            holder.memberRow = (RelativeLayout) convertView.findViewById(R.id.group_root);
	            holder.header = (RelativeLayout) convertView.findViewById(R.id.group_name_root);
	            holder.expandIcon = (ImageView) convertView.findViewById(R.id.expand_icon); 
	            holder.expandIcon.setVisibility(View.VISIBLE);
	            holder.rows = pages;
	            
	            convertView.setTag(holder);
	            captured = holder; 
            }
            else {
	            captured = (ViewHolder)convertView.getTag();
            }
                
            if( expandedGroupIds.contains(group.getGroup_id()) ) {            	
            	// The grid is built only when it is empty. The recycler listener empties rows as
            	// they are scrapped, and a row that stays on screen keeps its cells.
            	if (captured.memberRow.getChildCount() == 0) {
            		fillRows(captured.memberRow, pages);
            	}
            	
            	captured.expandIcon.setImageResource(R.drawable.ic_more_press);
            }
            else {
            	captured.expandIcon.setImageResource(R.drawable.ic_more_nol);
			}
            
            // The listener is replaced on every bind, so it toggles whichever group the row shows
            // now; notifyDataSetChanged then redraws every row.
            captured.header.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					if( expandedGroupIds.contains(group.getGroup_id())) {
						expandedGroupIds.remove(group.getGroup_id());
					
						captured.expandIcon.setImageResource(R.drawable.ic_more_nol);
					}
					else {
						expandedGroupIds.add(group.getGroup_id());
						
						captured.expandIcon.setImageResource(R.drawable.ic_more_press);
					}
					adapter.notifyDataSetChanged();
				}
			});
            
            // A collapsed group hides its grid, and so does a group with no members and no add
            // button, where pages is 0.
            if( !expandedGroupIds.contains(group.getGroup_id()) || pages == 0 ) {
            	captured.memberRow.setVisibility(View.GONE);
            }
            else {
            	captured.memberRow.setVisibility(View.VISIBLE);
            	
		    	// Walks every cell of the grid. The first getGroup_users().size() cells show
		    	// members, the next shows the add button when allowed, and the rest are made
		    	// invisible to keep the last row aligned. For example, 7 users with the button
		    	// give members in cells 0–6, the button in cell 7, and cells 8–9 invisible.
		    	for( int i = 0; i < pages * MEMBERS_PER_ROW; i++ ) {
		    	 	RelativeLayout memberView = (RelativeLayout)captured.memberRow.getChildAt(i);
		    	    CircleAvatar avatar = (CircleAvatar)memberView.findViewById(R.id.member_avatar);
		    	     TextView memberName = (TextView)memberView.findViewById(R.id.member_name);
		    	    TextView taskCount = (TextView)memberView.findViewById(R.id.member_task_count);
		    	    
		    		if( i < group.getGroup_users().size() ) {
				    	final GroupUser user = group.getGroup_users().get(i);
				    		
				    	memberView.setVisibility(View.VISIBLE); 
				    	 
				    	// A null entry gets the placeholder avatar with no role mark.
				    	if( user != null ) { 
					        ImageLoader.getInstance().displayImage(user.getAvatar(), avatar, DefaultBitmaps.getTransparent() ,hostActivity.resourceHolder);
						     memberName.setText(user.getNickname());
					        
						    // Any non-zero role shows the role mark.
						    if (user.getUser_role()!=0) {
						        avatar.setRoleMarkVisible(true);
					        } else {
					        	avatar.setRoleMarkVisible(false);
					        }  
				    	} 
				    	else {
					        avatar.setImageResource(R.drawable.avatar_null);
					        avatar.setRoleMarkVisible(false);
						}
				    	
					    avatar.setOnClickListener(new View.OnClickListener() {
					            @Override
					            public void onClick(View v) {
					            	ActivityNavigator.startUserInfo(hostActivity, user);
					            }
					    });
				    	
					    
					    // A badge appears only for users present in userTaskCounts; everyone else
					    // has it hidden.
					    if( user != null && userTaskCounts.containsKey(user.getUser_id())) { 
					    	// A value that does not parse counts as 0, which hides the badge. For
					    	// example, "7" shows 7 and "120" shows "99+".
					    	int expireCount = CommonUtils.parseIntOrDefault(userTaskCounts.get(user.getUser_id()), 0);
					    	
					    	if( expireCount == 0 )
						    	taskCount.setVisibility(View.INVISIBLE);
					    	else {
						    	taskCount.setVisibility(View.VISIBLE);
						    	if( expireCount < 100 )
						    		taskCount.setText(""+expireCount);
						    	else
						    		taskCount.setText("99+");
					    	}
					    }
					    else {
				    		taskCount.setVisibility(View.INVISIBLE);
				    	} 
		    		}
		    		else if( i == group.getGroup_users().size() && hasAddButton(group) ){	//处理最后的一个添加图标	    			    		
				    	memberView.setVisibility(View.VISIBLE); 
	
				    	taskCount.setVisibility(View.INVISIBLE);
				    	
				        avatar.setImageResource(R.drawable.avatar_new);
				        avatar.setRoleMarkVisible(false);				        
				    	avatar.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	 // Opens the route for adding a member to this group id.
				            	 Router.getInstance().open("mate/create/"+group.getGroup_id());
				            }
				        }); 
				    	memberName.setText("");
		    		}
		    		else {
		    			memberView.setVisibility(View.INVISIBLE);
		    		}
		    	}
		    } 

	        if( group != null ) {
				// For example, "Sales (7)" for a group with seven users.
				String groupName = group.getGroup_name() + " ("+group.getGroup_users().size()+")";
			 
				captured.groupName.setText(groupName);
	        }
            return convertView;
        }
 
        /**
         * Ceiling of cells divided by five, counting the add button as a cell. For example, 7
         * users plus the button make 8 cells, and 8/5 is 1 with remainder 3, giving 2 rows; 10
         * users without the button give 2 rows, and 0 users without it give 0.
         */
        private int measurePages(GroupInfo group) {
        	final int nMembers = group.getGroup_users().size() + (hasAddButton(group) ? 1 : 0);
        	return nMembers % MEMBERS_PER_ROW == 0 ? nMembers / MEMBERS_PER_ROW : nMembers / MEMBERS_PER_ROW + 1;
        }
        
        /**
         * The leading negation compared with false cancels out, so the result is the plain OR of
         * the three conditions; currentUser must be non-null.
         */
        private boolean hasAddButton(GroupInfo group) {
     	   // "no_group" groups, organization managers and users with parent role "2" get the add button
     	   return !(group.getGroup_special().equals("no_group") 
     			   	|| (hostActivity.currentUser.isOrganizationManager() 
     			   			|| ("2".equals(group.getParentUserRole(hostActivity.currentUser.getId(), true))))) == false; 
        }

        /**
         * Sets the grid container's height to pages rows and places pages × 5 cells inside it by
         * absolute margins. A cell's side is the screen width minus 60dp split five ways, and each
         * row is that side plus 30dp for the name.
         */
        public void fillRows(final RelativeLayout row, int pages) {
        	final int size = CommonUtils.getScreenWidthMinusDp(hostActivity, 60) / MEMBERS_PER_ROW;
        	final int height = size + CommonUtils.dpToPx(30);
        	final int top = CommonUtils.dpToPx(30);
        	final int left = CommonUtils.dpToPx(10);
        	
        	// Cells still attached are dropped here rather than returned to the pool.
        	row.removeAllViews(); 
        	
   		    // The row's parent must be a LinearLayout, or this cast fails.
   		    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)row.getLayoutParams();
   		    
   		    params.height = pages * height;
   		    params.bottomMargin = groupBottomMargin;
   		    
   		    row.setLayoutParams(params);
        	
            for (int line = 0; line < pages; line++) {
                for (int i = 0; i < MEMBERS_PER_ROW; i++) {
                	RelativeLayout memberView = null;
                	
                	// Reuses the most recently pooled cell first and inflates a new one only when
                	// the pool is empty.
                	if( recycledViews.size() != 0 ) 
                		memberView = (RelativeLayout) recycledViews.remove(recycledViews.size()-1);
                	if( memberView == null ) 
                		memberView = (RelativeLayout) inflater.inflate(R.layout.listarray_organization_member_item, null, false);
                	
        	         CircleAvatar avatar = (CircleAvatar)memberView.findViewById(R.id.member_avatar);
        	         
               	      android.view.ViewGroup.LayoutParams viewParams = avatar.getLayoutParams();
			          viewParams.width = size; 
			          viewParams.height = size;
		        	  avatar.setLayoutParams(viewParams); 
                	 
	   		          RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(size, height);  
                	  // Cell i sits after i cells and i+1 gaps of 10dp; for example, i = 2 gives
                	  // 2·size + 3·10dp. The top margin steps by size + 30dp per row, matching the
                	  // row height.
                	  itemParams.leftMargin = size * i + (1 + i) * left;
                	  itemParams.topMargin = size * line + top * line;
                	  	
                	  memberView.setLayoutParams(itemParams);	                	  
                	  row.addView(memberView); 
                }
            }
        }

        public class ViewHolder {
            TextView groupName;
            RelativeLayout memberRow;
            RelativeLayout header; 
            ImageView expandIcon;

            int rows;
        }
    }
 
    /**
     * Fetches expired-task counts for a "|"-joined id string in the background, then merges them
     * into both count maps on the main thread.
     */
    public class TaskCountTask extends AsyncTask<Void, Void, Void> {
        private P2PTaskCountList result = null;
        private String userIds = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public TaskCountTask(String userIds) { 
        	this.userIds = userIds;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	UserProfile user = UserSession.getCurrentUser();

        	// With no session user or an empty id string, no request is made and result stays
        	// null.
        	if( user != null && userIds.equals("") == false )
        		result = ServerApi.getP2PTaskCount(user.getId(), user.getToken(), userIds);
            return null;
        }

        @Override
        protected void onPostExecute(Void c) {
            super.onPostExecute(c);
 
		    // Cleared before the result is checked, so a failed fetch still lets the next idle
		    // scroll try again.
		    taskCountTask = null; 

		    // Counts are merged, and the list redrawn, only for a successful response that carries
		    // data; each user's new value replaces any earlier one in both maps.
		    if( CommonUtils.checkResponseSuccess(result, null, false) 
	    		&& result.getData() != null ) {
		    	for( P2PTaskCountItem item : result.getData() ) {
			    	userTaskCounts.put(item.getUser_id(), item.getExpire_count());
			    	expiredTaskCounts.put(item.getUser_id(), item.getExpire_count());
		    	}
		    	
		    	adapter.notifyDataSetChanged();
		    }
        }
    }
}
