/*
 * Shows an organization hierarchy as an expandable Android list whose node layout, row look and
 * click rules all depend on one integer mode. Node ids are raw objects: groups, group users, label
 * strings, projects and favourite contacts. create() fills an InMemoryTreeStateManager through
 * buildTree, which recurses through addGroupChildren, and only then builds the adapter; refresh()
 * rebuilds the same manager in place. createView inflates one shared layout whose ViewHolder sits
 * in the row tag, and bindView picks a bind method by node type. Clicks go through onItemClick
 * either to listener callbacks or to toggleSelection, which changes the caller's selectedItems
 * set, redraws the tree and then tells the listener.
 */
package com.smart.base;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.content.ContactFavContent;
import com.smart.content.ExcelAppModuleContent.ApproverReferenceContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.content.UserProfile;
import com.smart.custom.treeview.InMemoryTreeStateManager;
import com.smart.custom.treeview.TreeNodeAdapter;
import com.smart.custom.treeview.TreeNodeBuilder;
import com.smart.custom.treeview.TreeNodeInfo;
import com.smart.custom.treeview.TreeStateManager;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rows are reused across node types, so every bind method sets the visibility of each section it
 * depends on. Selection state lives only in the caller's set, never in the tree nodes.
 */
public class OrganizationSelectAdapter extends TreeNodeAdapter<Object> {
	/**
	 * May be null; each callback site checks for null before calling it.
	 */
	private SelectionListener listener;
	/**
	 * The caller's own set, changed in place. isSelected and updateSelection match users by user
	 * id and groups by group id, not by object identity.
	 */
	private Set<Object> selectedItems;
	/**
	 * Each mode value is only compared with == in buildTree, addGroupChildren, the bind methods
	 * and onItemClick. A mode missing from a branch's list takes that branch's fall-through
	 * behaviour.
	 */
	public static final int MODE_DEFAULT = 0;  //默认模式 不弹出checkbox
	public static final int MODE_DEPARTMENT_SELECT = 1;
	public static final int MODE_DEPARTMENT_SINGLE = 2;
	public static final int MODE_DISCUSSION_MEMBERS = 3; //讨论组成员选择
	public static final int MODE_DEPARTMENT_ADMIN = 4;
	public static final int MODE_LEADER = 5;
	public static final int MODE_ENTERPRISE_ADMIN = 6; //企业管理员选择
	public static final int MODE_CONTACT_ONLY = 7;
	public static final int MODE_CROSS_DEPARTMENT = 8;
	public static final int MODE_PRIVATE_JOB = 9;
	public static final int MODE_MANAGER_SELECT = 10;
	public static final int MODE_GROUP_ROOT=11;
	public static final int MODE_ALL_COMPANY=12;
	public static final int MODE_APPROVER=13;
	public static final int MODE_APPROVER_ALT=14;
	public static final int MODE_CHILD_GROUPS=15;
	public static final int MODE_PRIVATE_PROJECT=16;
	public static final int MODE_PROJECT_FAVORITE=17;
	public static final int MODE_CRM=18;
	public static final int MODE_PROJECT_LIST=19;
	public static final int MODE_GROUP_USER_SELECT=20;
	public static final int MODE_ORG_EMPTY=21;
    public static final int MODE_DEPT_TREE=22;
    public static final int MODE_USER_TREE=23;
    public static final int MODE_PROJECT_TREE=24;
    public static final int MODE_PERSONAL=25;
    public static final int MODE_DEPARTMENT_TREE_ADMIN = 26;
    public static final int MODE_LEADER_SELECT = 27; //考勤管理员
    public static final int MODE_MEMBER_SELECT = 28;
	public static final int MODE_ATTENDANCE_ADMIN=29;
	public static final int MODE_DEPT_MANAGER_EXTRA=30;
	public static final int MODE_APPROVER_GROUP=31;
	public static final int MODE_CONTACT_SELECT=32;
	public static final int MODE_ORG_SEARCH=33;
	/**
	 * A separate list filled from the constructor argument. isPreselected matches its entries by
	 * id, and toggleSelection counts its size toward the enterprise-admin and leader-select caps.
	 */
	private ArrayList<Object> preselected = new ArrayList<Object>();
	/**
	 * Assigned only in all-company and search modes, from the static group. toggleSelection adds
	 * or removes it as the "all" entry once the selection covers every other visible row.
	 */
	public GroupInfo companyGroup; //全公司根
	/**
	 * Static, so every instance shares it. buildTree writes it only on the all-company path; the
	 * constructor also reads it in search mode, where buildTree never writes it.
	 */
	private static GroupInfo allCompanyGroup;
	private int mode = 0;
	/**
	 * These three labels are node ids as well as display text. getItemHeight and bindDividerView
	 * find them by equals, so they must stay identical to the strings passed to addNode.
	 */
	private static final String FAVORITE_HEADER="我收藏的项目";
	private static final String EMPTY_FAVORITE_HINT="您还没有收藏的项目";
	private static final String DEPARTMENT_VIEW_LABEL="按部门查看";
	/**
	 * Taken when the adapter is built and taken again only in refresh(). Other methods call
	 * UserSession.getCurrentUser() directly instead of using it.
	 */
	private UserProfile currentProfile=UserSession.getCurrentUser();
	/**
	 * Never null after create(), which turns a null keyword into an empty string.
	 */
	private String keyword;
	/**
	 * When its logic equals "creator.groups.ids", only groups that contain the current user are
	 * added as nodes.
	 */
	private ApproverReferenceContent approverReference;
	/**
	 * Passed to ImageLoader with each avatar request in the user and favourite-contact rows.
	 */
	private ImageCache imageCallback;
	
	/**
	 * One per inflated row, stored as the view tag by createView and read back by each bind
	 * method. The four top-level sections are orgRoot, dividerRoot, collectProjectRoot and
	 * emptyHint.
	 */
	public class ViewHolder{
		RelativeLayout userRoot;
		ImageView avatar;
		ImageView adminIcon;
		TextView nameText;
		TextView operateHint;
		RelativeLayout clickArea;
		ImageView selectIcon;
		ImageView collectIcon;
		RelativeLayout collectRoot;
		RelativeLayout orgRoot;
		RelativeLayout dividerRoot;
		TextView dividerText;
		RelativeLayout collectProjectRoot;
		RelativeLayout projectRoot;
		LinearLayout projectCollectRoot;
		ImageView projectCollectIcon;
		TextView progressText;
		TextView projectNumText;
		TextView projectNameText;
		LinearLayout projectBottomDivider;
		TextView groupNameText;
		TextView emptyHint;
	}
	
	/**
	 * onSelectionChanged fires after the selection set changes. onItemClicked is for clicks that
	 * do not toggle selection. onCollectClicked receives the holder so the listener can update the
	 * star icon itself.
	 */
	public static interface SelectionListener {
    	public void onSelectionChanged(TreeNodeInfo<Object> info, boolean selected);
    	public void onItemClicked(TreeNodeInfo<Object> info);
    	public void onCollectClicked(TreeNodeInfo<Object> info,ViewHolder holder);
    }
	
	/**
	 * Private: the tree must already be built into treeStateManager, which create() does first.
	 * Only the references from preselected are copied into this adapter's own list.
	 */
	private OrganizationSelectAdapter(Activity activity, SelectionListener listener, Set<Object> selectedItems, TreeStateManager<Object> treeStateManager, final int mode,String keyword,ArrayList<?> preselected,ImageCache imageCallback,ApproverReferenceContent reference) {
        super(activity, treeStateManager, 1);
        this.listener = listener;
        this.selectedItems = selectedItems;
        this.mode = mode;
        this.imageCallback=imageCallback;
        this.keyword=keyword;
        this.approverReference=reference;
        if (preselected != null) {
            this.preselected.addAll(preselected);
        }
        // Picks up the synthetic "all" group that buildTree has just stored in the static field.
        if (this.mode==MODE_ALL_COMPANY ||mode==MODE_ORG_SEARCH) {
        	companyGroup=allCompanyGroup;
		}
    }
	
	/**
	 * Builds a new state manager, fills it through buildTree and may pre-check the "all" node. It
	 * then wraps the manager in an adapter that uses the normalised keyword.
	 */
	public static OrganizationSelectAdapter create(Activity activity, SelectionListener listener, Set<Object> selectedItems, final int mode,String keyword,ArrayList<?> preselected,ImageCache imageCallback,ApproverReferenceContent reference) {
		String searchMode=keyword==null?"":keyword;
        InMemoryTreeStateManager<Object> manager = new InMemoryTreeStateManager<Object>();
        buildTree(manager, mode,searchMode,reference);
        // The "all" group is pre-selected when the selection size equals the visible row count
        // minus one. For example, 5 visible rows (the "all" row plus 4 groups) and 4 selected
        // items gives 4 == 5-1. Only the size is compared, not which items are selected.
        if ((mode==MODE_ALL_COMPANY ||mode==MODE_ORG_SEARCH)&&manager.getVisibleCount()-1 ==selectedItems.size()) {
			selectedItems.add(allCompanyGroup);
		}
        return new OrganizationSelectAdapter(activity, listener, selectedItems, manager, mode,searchMode,preselected ,imageCallback,reference);
    }
	
	// 构建树结构
	private static void buildTree(TreeStateManager<Object> manager, final int mode,String keyword,ApproverReferenceContent reference) {
		// refresh() passes the adapter's existing manager in here, so a rebuild goes through the
		// same builder path as the first build.
		TreeNodeBuilder<Object> builder=new TreeNodeBuilder<Object>(manager);
		builder.reset();

		UserProfile profile = UserSession.getCurrentUser();
		// The organization root. CRM mode swaps it for the group returned by getCrmGroup("crm").
		GroupInfo companyGroup = ChatDataManager.getInstance()
				.getCurrentGroupInfo();//组织信息
		if (mode==MODE_CRM) {
			companyGroup=ChatDataManager.getInstance().getCrmGroup("crm");
		}
		// If either the root or the user is missing, no node is added and the tree stays empty.
		if (companyGroup != null && profile != null) {
			// Default and personal modes get no label nodes before the tree; every other mode may
			// get some.
			if (mode!=MODE_DEFAULT&&mode!=MODE_PERSONAL) {
				// Project-favourite layout, top to bottom: a header, then the favourite projects
				// (or the empty hint), then the department label, then the cross-department label.
				// After these come the group tree and, at the end, the personal label added
				// further below.
				if (mode==MODE_PROJECT_FAVORITE) {
					
					ArrayList<ProjectItemContent> temp = ChatDataManager.getInstance()
							.getProjectList();
					ArrayList<ProjectItemContent> favoriteList = new ArrayList<ProjectItemContent>();
					if (temp != null) {
						for (int i = 0; i < temp.size(); i++) {
							ProjectItemContent item = temp.get(i);
							// Both flags are strings compared with "1". A project is kept only if
							// it is a favourite and not archived.
							if (!item.getIs_archive().equals("1")&&item.getIs_fav().equals("1")) {
								favoriteList.add(item);
							}
						}
					}
					builder.addNode(null, FAVORITE_HEADER, true);
					if (!favoriteList.isEmpty()) {
						for (int i = 0; i < favoriteList.size(); i++) {
							builder.addNode(null, favoriteList.get(i), false);
						}
					}else {
						builder.addNode(null, EMPTY_FAVORITE_HINT, true);
					}
					builder.addNode(null, DEPARTMENT_VIEW_LABEL, true);
					builder.addNode(null, "跨部门项目", false);
				}else if (mode!=MODE_PRIVATE_JOB&&mode!=MODE_PRIVATE_PROJECT) {
					// When the mode is not all-company or search, or the user is neither
					// organization manager nor a member of the root, only cross-department mode
					// adds its label here. Otherwise all-company mode adds a synthetic "all" group
					// node.
					if ((mode!=MODE_ALL_COMPANY&&mode!=MODE_ORG_SEARCH)
							|| (!profile.isOrganizationManager()&&companyGroup.getUser(profile.getId())==null)) {
						if (mode==MODE_CROSS_DEPARTMENT) {
							builder.addNode(null, "跨部门项目", false);
						}
					}else if (mode==MODE_ALL_COMPANY) {
						// Created fresh on each build and never looked up in ChatDataManager.
						// toggleSelection recognises it only by its group id "1".
						allCompanyGroup = new GroupInfo();
						allCompanyGroup.setGroup_id("1");
						allCompanyGroup.setGroup_name("全体");
						builder.addNode(null,allCompanyGroup, true);
					}
				}else {
					// Private job and project modes: the personal label is added unless ext_config
					// sets disable_create_private_job to "1". A missing com_info or ext_config
					// still adds it.
					UserProfile profile2=UserSession.getCurrentUser();
					if (profile2.getCom_info()==null
							||profile2.getCom_info().getExt_config()==null
							||!profile2.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
						builder.addNode(null, "个人", false);
					}
				}
			}

			// The first four branches below pass a null parent to addGroupChildren, so the root
			// itself is not shown and its qualifying descendants appear at the top level. The
			// final branch adds the root and nests the tree under it.
			if ((mode==MODE_CROSS_DEPARTMENT||mode==MODE_PRIVATE_JOB||mode==MODE_PRIVATE_PROJECT||mode==MODE_PROJECT_FAVORITE)
					&&companyGroup.getUserRole(profile.getId())==null) {
				addGroupChildren(builder, companyGroup, null, mode,keyword,null);
			} else if ((mode==MODE_MANAGER_SELECT||mode==MODE_DEPARTMENT_SELECT)
					&&!profile.isOrganizationManager()&&!isDepartmentLeader(companyGroup, profile.getId())) {
				addGroupChildren(builder, companyGroup, null, mode,keyword,null);
			}else if (mode == MODE_GROUP_ROOT) {
				builder.addNode(null, companyGroup, true);
				addGroupChildren(builder,companyGroup, companyGroup, mode,keyword,null);
			}else if (mode==MODE_CRM&&!hasParentRole(companyGroup, profile.getId(), true)) {
				addGroupChildren(builder, companyGroup, null, mode,keyword,null);
			}else if ((mode==MODE_ORG_SEARCH
					||mode == MODE_ALL_COMPANY)
					&&!profile.isOrganizationManager() && !hasParentRole(companyGroup, profile.getId(), true)) {
				addGroupChildren(builder, companyGroup, null, mode,keyword,null);
			}else {
				// Under the creator-groups reference, the root row appears only if the current
				// user is in the root group. The recursion below still runs and passes the root as
				// parent.
				if (reference!=null&&reference.getLogic().equals("creator.groups.ids")) {
					if (companyGroup.getUser(profile.getId())!=null) {
						builder.addNode(null,companyGroup, true);
					}
				}else {
					builder.addNode(null,companyGroup, true);
				}
				addGroupChildren(builder,companyGroup, companyGroup, mode,keyword,reference);
			}
			//根节点个人特殊处理
			if (mode == MODE_CROSS_DEPARTMENT
					||mode == MODE_PROJECT_FAVORITE) {
				UserProfile profile2=UserSession.getCurrentUser();
				if (profile2.getCom_info()==null
						||profile2.getCom_info().getExt_config()==null
						||!profile2.getCom_info().getExt_config().getDisable_create_private_job().equals("1")) {
					builder.addNode(null, "个人", false);
				}
			}

		}
	}
	
	// 增加组织架构里面子部门的用户
	private static void addGroupChildren(TreeNodeBuilder<Object> builder,GroupInfo companyGroup,
			Object mainGourp, int mode,String keyword,ApproverReferenceContent reference) {
		// Recursive: mainGourp is the parent node id for everything added in this call, and null
		// means top level. Users come first, then each subgroup decides whether it is shown,
		// flattened or skipped.
		UserProfile profile = UserSession.getCurrentUser();
		// Only these modes list users under their group; all other modes except CRM show groups
		// only.
		if (mode==MODE_DISCUSSION_MEMBERS||mode==MODE_DEFAULT||mode==MODE_DEPARTMENT_ADMIN
				||mode==MODE_LEADER||mode==MODE_ENTERPRISE_ADMIN||mode==MODE_CONTACT_ONLY
				||mode==MODE_GROUP_ROOT||mode==MODE_APPROVER||mode==MODE_APPROVER_ALT||mode==MODE_PERSONAL
				||mode==MODE_LEADER_SELECT) {
			if (companyGroup.getGroup_users()!=null) {
				for (GroupUser user : companyGroup.getGroup_users()) {
					builder.addNode(mainGourp, user, false);
				}
			}
		}else if (mode==MODE_CRM) {
			// CRM adds users only under a shown parent. A manager or upper-group member of this
			// group sees every user; anyone else sees just their own row.
			if (mainGourp!=null) {
				if (companyGroup.getGroup_users()!=null) {
					boolean result=companyGroup.isCurGroupManagerOrUpGroupMem(profile.getId());
					for (GroupUser user : companyGroup.getGroup_users()) {
						if (result) {
							builder.addNode(mainGourp, user, false);
						}else if (user.getUser_id().equals(profile.getId())) {
							builder.addNode(mainGourp, user, false);
						}
					}
				}
			}
		}

		// For each subgroup the first matching rule wins. A rule either drops the subgroup, adds
		// it as a row without recursing, or recurses with a null parent so that the subgroup is
		// hidden and its descendants are promoted to top level.
		if (companyGroup.getGroup_subs() != null) {
			for (GroupInfo subGroup : companyGroup.getGroup_subs()) {

				// The "no_group" special group is left out entirely in department select, and
				// shown without its contents in manager select.
				if ( subGroup.getGroup_special().equals("no_group") && mode==MODE_DEPARTMENT_SELECT) {
					continue;
				}else if (subGroup.getGroup_special().equals("no_group") && mode==MODE_MANAGER_SELECT) {
					builder.addNode(mainGourp, subGroup, true);
					continue;
				}else if (mode==MODE_PRIVATE_PROJECT&&subGroup.getUser(profile.getId())==null) {
					addGroupChildren(builder, subGroup, null, mode,keyword,reference);
					continue;
				}else if ((mode==MODE_CROSS_DEPARTMENT||mode==MODE_PRIVATE_JOB||mode == MODE_PROJECT_FAVORITE)
						&&subGroup.getParentUserRole(profile.getId(), true)==null) {
					addGroupChildren(builder, subGroup, null, mode,keyword,reference);
					continue;
				}else if ( (mode==MODE_MANAGER_SELECT||mode==MODE_DEPARTMENT_SELECT)
						&&!profile.isOrganizationManager()
						&&!isDepartmentLeader(subGroup, profile.getId())) {
					addGroupChildren(builder, subGroup, null, mode,keyword,reference);
					continue;
				}else if (   (mode==MODE_ALL_COMPANY||mode==MODE_ORG_SEARCH)
						&&!profile.isOrganizationManager()
						&&!hasParentRole(subGroup, profile.getId(), true)) {
					addGroupChildren(builder, subGroup, null, mode,keyword,reference);
					continue;
				}else if (mode==MODE_CRM&&!hasParentRole(subGroup, profile.getId(), true)) {
					addGroupChildren(builder, subGroup, null, mode,keyword,reference);
					continue;
				}
				// With the creator-groups reference, a subgroup containing the user is added at
				// the top level (null parent) and any other subgroup is not added. The recursion
				// below runs in both cases.
				if (reference!=null&&reference.getLogic().equals("creator.groups.ids")) {
					if (subGroup.getUser(profile.getId())!=null) {
						builder.addNode(null,subGroup, true);
					}
				}else {
					builder.addNode(mainGourp, subGroup, true);
				}
				addGroupChildren(builder,
						subGroup, subGroup, mode,keyword,reference);
			}
		}
	}

	/**
	 * True only when getParentUserRole returns exactly the string "2"; a null role gives false.
	 */
	private static boolean isDepartmentLeader(GroupInfo companyGroup, String userId) {
		String result=companyGroup.getParentUserRole(userId, true);
		if (result!=null&&result.equals("2")) {
			return true;
		}
		return false;
	}

	/**
	 * True for any non-null role returned by getParentUserRole, whatever its value.
	 */
	private static boolean hasParentRole(GroupInfo companyGroup, String userId,boolean shouldTraverseGroup) {
		String result=companyGroup.getParentUserRole(userId, true);
		if (result!=null) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the current user again, rebuilds the same manager, and in all-company mode takes the
	 * new synthetic "all" group before redrawing.
	 */
	public void refresh() {
		currentProfile=UserSession.getCurrentUser();
		buildTree(getTreeStateManager(), mode,keyword,approverReference);
		if (mode==MODE_ALL_COMPANY) {
			companyGroup=allCompanyGroup;
		}
		refreshTree();
	}

	@Override
	public long getItemId(int position) {
		// Row position is used as the id.
		return position;
	}

	@Override
	public Drawable createIcon(TreeNodeInfo<Object> info) {
		// No node gets a drawable icon; rows draw their own images in the bind methods.
		return null;
	}

	@Override
	public boolean isItemSelectable(TreeNodeInfo<Object> info) {
		// Label strings are selectable only in default and personal modes. User and
		// favourite-contact nodes never are; groups and projects always are.
		if (info.getNodeId() instanceof String && mode!=MODE_DEFAULT && mode!=MODE_PERSONAL) {
			return false;
		}
		if (info.getNodeId() instanceof GroupUser) {
			return false;
		}else if (info.getNodeId() instanceof ContactFavContent) {
			return false;
		}
		return true;
	}

	@Override
	public int getItemHeight(TreeNodeInfo<Object> info) {
		// Only the two section headers in project-favourite mode use the short 24dp height. Every
		// other row, including the empty hint, is 55dp.
		if (info.getNodeId() instanceof String &&mode == MODE_PROJECT_FAVORITE)  {
			String content = (String)info.getNodeId();
			if (content.equals(DEPARTMENT_VIEW_LABEL)||content.equals(FAVORITE_HEADER)) {
				return CommonUtils.dpToPx(24.0F);
			}
		}
		return CommonUtils.dpToPx(55.0F);
	}

    // 创建treeView的视图Item
    @Override
    public View createView(TreeNodeInfo<Object> info) {
        // Every node type uses this one layout; the bind methods choose which sections are
        // visible.
        View view=getActivity().getLayoutInflater().inflate(R.layout.organization_listarray,null);
        ViewHolder holder=new ViewHolder();
        holder.avatar= (ImageView)view.findViewById(R.id.organization_avatar);
        holder.userRoot= (RelativeLayout)view.findViewById(R.id.organization_avatar_root);
        holder.adminIcon= (ImageView)view.findViewById(R.id.organization_avatar_admin_icon);
        holder.nameText= (TextView)view.findViewById(R.id.organization_name);
        holder.clickArea= (RelativeLayout)view.findViewById(R.id.organization_click_icon);
        holder.selectIcon= (ImageView)view.findViewById(R.id.organization_select_icon);
        holder.operateHint= (TextView)view.findViewById(R.id.organization_operate_hint);
        holder.collectRoot= (RelativeLayout)view.findViewById(R.id.organization_collection_root);
        holder.collectIcon= (ImageView)view.findViewById(R.id.organization_collection_image);
        holder.orgRoot= (RelativeLayout)view.findViewById(R.id.organization_root);
        holder.dividerRoot= (RelativeLayout)view.findViewById(R.id.divider_root);
        holder.dividerText= (TextView)view.findViewById(R.id.divider_text);
        holder.collectProjectRoot= (RelativeLayout)view.findViewById(R.id.collect_project_root);
        holder.projectRoot= (RelativeLayout)view.findViewById(R.id.project_root);
        holder.projectCollectRoot= (LinearLayout)view.findViewById(R.id.project_collect_root);
        holder.projectCollectIcon= (ImageView)view.findViewById(R.id.project_collect_icon);
        holder.progressText= (TextView)view.findViewById(R.id.project_progress_text);
        holder.projectNumText= (TextView)view.findViewById(R.id.project_num_text);
        holder.projectNameText= (TextView)view.findViewById(R.id.project_name);
        holder.projectBottomDivider= (LinearLayout)view.findViewById(R.id.project_bottom_divider);
        holder.groupNameText= (TextView)view.findViewById(R.id.group_name);
        holder.emptyHint=(TextView)view.findViewById(R.id.organization_empty_hint);
        view.setTag(holder);
        // New rows go through bindView, so fresh and reused rows are filled by the same code.
        return bindView(view,info);
    }
    
	@Override
    public View bindView(View view, TreeNodeInfo<Object> info) {
    	// Dispatches on the runtime type of the node id. A node of any other type is returned
    	// unchanged.
    	if (info.getNodeId() instanceof GroupInfo) {
			GroupInfo groupInfo = (GroupInfo) info.getNodeId();
			view=bindGroupView(view, info, groupInfo);
		}else if (info.getNodeId() instanceof GroupUser) {
			GroupUser userInfo = (GroupUser) info.getNodeId();
			view=bindUserView(view, info, userInfo);
		}else if (info.getNodeId() instanceof String ) {
			String headerString = (String) info.getNodeId();
			view=bindDividerView(view, info, headerString);
		}else if (info.getNodeId() instanceof ContactFavContent) {
			ContactFavContent contactFavContent = (ContactFavContent) info.getNodeId();
			view=bindContactFavView(view, info, contactFavContent);
		}else if (info.getNodeId() instanceof ProjectItemContent) {
			ProjectItemContent projectItemContent = (ProjectItemContent) info.getNodeId();
			view=bindProjectView(view, info, projectItemContent);
		}
		return view;
	}
    
    // Item2,显示的是项目
    private View bindProjectView(View view, final TreeNodeInfo<Object> info,ProjectItemContent projectItem) {
		// Project row: only the project section is visible. The star click is passed to the
		// listener along with the holder.
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.orgRoot.setVisibility(View.GONE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.VISIBLE);
		holder.projectNameText.setText(projectItem.getTitle());
		holder.projectCollectRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.onCollectClicked(info,holder);
				}
			}
		});
		if (projectItem.getIs_fav().equals("1")) {
			holder.projectCollectIcon.setImageResource(R.drawable.icon_has_collect);
		}else {
			holder.projectCollectIcon.setImageResource(R.drawable.icon_not_collect);
		}
		// A progress value that cannot be parsed is shown as 0.
		int progress=CommonUtils.parseIntOrDefault(projectItem.getProgress(), 0);
		holder.progressText.setText(""+progress);
		holder.projectNumText.setText(projectItem.getComplete_count()+"/"+projectItem.getTotal_count());
		holder.groupNameText.setVisibility(View.VISIBLE);
		String groupName="";
		// The subtitle is built as HTML. It starts with a gray source name: the owner string for
		// cross-department projects, the personal label when from_group_id is empty, otherwise the
		// group name. Two non-breaking spaces follow. For example, group "Sales" with the delayed
		// status gives gray "Sales" followed by red status text. Statuses other than the two
		// matched add nothing.
		if (projectItem.getIs_crossdep().equals("true")) {
			groupName=projectItem.getOwnerString();
			groupName = "<font color=#AAAAAA>" +groupName + "&nbsp&nbsp" +  "</font>";
		}else {
			if (projectItem.getFrom_group_id().equals("")) {
				groupName="个人";
				groupName = "<font color=#AAAAAA>" + groupName + "&nbsp&nbsp" +  "</font>";
			}else {
				groupName=projectItem.getFrom_group_name();
				groupName = "<font color=#AAAAAA>" + groupName + "&nbsp&nbsp" +  "</font>";
			}
		}
		if (projectItem.getProjectStatusText().equals("延期")) {
			groupName+= "<font color=#FE6363>" +projectItem.getProjectStatusText()+  "</font>";
		}else if (projectItem.getProjectStatusText().equals("未开始")) {
			groupName+= "<font color=#AAAAAA>" +projectItem.getProjectStatusText()+  "</font>";
		}
		holder.groupNameText.setText(Html.fromHtml(groupName));
		return view;
	}

	// Item3,显示的是部门或联系人标题
	private View bindContactFavView(View view, final TreeNodeInfo<Object> info, ContactFavContent contactFavContent) {
		// Favourite-contact row: a non-empty group id means a group favourite; otherwise
		// another_uid names a user favourite.
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		holder.orgRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.adminIcon.setVisibility(View.GONE);
		holder.emptyHint.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		if (!contactFavContent.getGroup_id().equals("")) {
			GroupInfo staff=ChatDataManager.getInstance().findGroupInfo(contactFavContent.getGroup_id());
			// If the lookup returns null, the name and avatar are not set here, so a reused row
			// keeps whatever it showed before.
			if (staff!=null) {
				holder.nameText.setText(staff.getGroup_name());
				ImageLoader.getInstance().displayImage(staff.getGroup_pic(), holder.avatar, DefaultBitmaps.getGroupDefaultHead(),imageCallback);
			}
		}else {
			GroupUser user=ChatDataManager.getInstance().getGroupUser(contactFavContent.getAnother_uid());
			if (user!=null) {
				holder.nameText.setText(user.getNickname());
				ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar, DefaultBitmaps.getGroupDefaultHead(),imageCallback);
			}
		}
		// The star state comes from ChatDataManager's favourites, not from a field on the content
		// object.
		if (ChatDataManager.getInstance().isContactFav(contactFavContent.getGroup_id(), contactFavContent.getAnother_uid())) {
			holder.collectIcon.setImageResource(R.drawable.icon_has_collect); 
		}else {
			holder.collectIcon.setImageResource(R.drawable.icon_not_collect); 
		}
		holder.collectRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.onCollectClicked(info,holder);
				}
			}
		});
		// For one fixed user id the star area is hidden; every other contact shows it.
		if (contactFavContent.getAnother_uid().equals("52396ae0f5b787a72000000c")) {
			holder.collectRoot.setVisibility(View.GONE);
		}else {
			holder.collectRoot.setVisibility(View.VISIBLE);
		}
		holder.userRoot.setVisibility(View.VISIBLE);
		holder.operateHint.setVisibility(View.GONE);
		holder.clickArea.setVisibility(View.GONE);
		holder.selectIcon.setVisibility(View.GONE);
		holder.nameText.setTextColor(0xff333333);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.nameText.setPadding(0, 0, 0, 0);	
		return view;
	}

	// Item3,显示的是部门或联系人标题
	private View bindDividerView(View view, final TreeNodeInfo<Object> info, String headerString) {
		// Label row: by default the string is shown as an ordinary name row with no avatar, check
		// icon or star.
		final ViewHolder holder = (ViewHolder) view.getTag();

		//联系人分组直接显示在文本中
		holder.nameText.setText(headerString);
		holder.userRoot.setVisibility(View.GONE);
		holder.operateHint.setVisibility(View.GONE);
		holder.clickArea.setVisibility(View.GONE);
		holder.selectIcon.setVisibility(View.GONE);
		holder.collectRoot.setVisibility(View.GONE);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.nameText.setPadding(0, 0, 0, 0);	
		holder.nameText.setTextColor(0xff333333);
		holder.orgRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.emptyHint.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		if (mode==MODE_DEFAULT || mode==MODE_PERSONAL) {
			// Default and personal modes add a count of the stored contact favourites plus one;
			// for example, 3 favourites show "(4)".
			int count=ChatDataManager.getInstance().getContactFavs().size()+1;
			holder.nameText.setText(Html.fromHtml("<font color=#333333>" + headerString + "</font>"+ "<font color=#C1C1C1>(" + count  + ")</font>"));
		}else if (mode==MODE_PROJECT_FAVORITE) {
			// In project-favourite mode the two headers switch to the divider section, and the
			// empty hint uses its own text view. Other strings, such as the cross-department
			// label, stay ordinary name rows.
			if (headerString.equals(DEPARTMENT_VIEW_LABEL)||headerString.equals(FAVORITE_HEADER)) {
				holder.dividerRoot.setVisibility(View.VISIBLE);
				holder.dividerText.setText(headerString);
				holder.orgRoot.setVisibility(View.GONE);
			}else if (headerString.equals(EMPTY_FAVORITE_HINT)) {
				holder.emptyHint.setVisibility(View.VISIBLE);
				holder.emptyHint.setText(headerString);
				holder.nameText.setVisibility(View.GONE);
			}
		}
		return view;
	}

	// Item1,显示的是Type,部门分类及子部门
	private View bindGroupView(View view, final TreeNodeInfo<Object> info, final GroupInfo groupInfo) {
		// Group row: every section other than the name row is reset first, and then the mode adds
		// a check icon, a member count or a text colour.
		final ViewHolder holder = (ViewHolder) view.getTag();

		//联系人分组直接显示在文本中
		holder.nameText.setText(groupInfo.getGroup_name());
		holder.userRoot.setVisibility(View.GONE);
		holder.nameText.setTextColor(0xff333333);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.collectRoot.setVisibility(View.GONE);
		holder.clickArea.setVisibility(View.GONE);
		holder.selectIcon.setVisibility(View.GONE);
		holder.operateHint.setVisibility(View.GONE);
		holder.orgRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.emptyHint.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);
		holder.nameText.setPadding(0, 0, 0, 0);	

		final UserProfile profile=UserSession.getCurrentUser();
		// These modes select groups directly; the check icon mirrors isSelected and toggles
		// through toggleSelection.
		if (mode == MODE_DEPARTMENT_SINGLE
				||mode == MODE_ORG_EMPTY
				||mode == MODE_APPROVER_GROUP
				||mode == MODE_ALL_COMPANY
				||mode == MODE_ORG_SEARCH
				||mode == MODE_CHILD_GROUPS
				||mode == MODE_CRM
				||mode == MODE_ATTENDANCE_ADMIN) {
			holder.selectIcon.setVisibility(View.VISIBLE);
			holder.selectIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelection(info);
				}
			});
			setCheckIcon(isSelected(info.getNodeId()),holder.selectIcon);
			if (mode == MODE_CRM) {
				if (!groupInfo.isCurGroupManagerOrUpGroupMem(profile.getId())) {
					// INVISIBLE rather than GONE keeps the row layout aligned. onItemClick applies
					// the same manager test before toggling a CRM group.
					holder.selectIcon.setVisibility(View.INVISIBLE);
				}
			}
		} else if (mode == MODE_DEPARTMENT_SELECT) {
			// Gray marks a group the user cannot pick: already preselected, or the user is neither
			// organization manager nor role "2" above it. onItemClick uses the same test to ignore
			// the click.
			String parentRole = groupInfo.getParentUserRole(currentProfile.getId(), true);
			if (isPreselected(groupInfo)) {
				holder.nameText.setTextColor(0xff999999);
			}else if (currentProfile.isOrganizationManager() || (parentRole!=null&&parentRole.equals("2"))) {
				holder.nameText.setTextColor(0xff333333);
			} else {
				holder.nameText.setTextColor(0xff999999);
			}

		}else if (mode == MODE_CONTACT_ONLY
				||mode == MODE_DEFAULT
				||mode == MODE_PERSONAL) {

			// The count comes from the group's own user list, and tapping the click area reports
			// the group to the listener instead of expanding it.
			holder.clickArea.setVisibility(View.VISIBLE);
			// A null getGroup_users() is shown as a count of 0.
			holder.nameText.setText(Html.fromHtml("<font color=#333333>" + groupInfo.getGroup_name() + "</font>"
					+ "<font color=#C1C1C1>(" + (groupInfo.getGroup_users()==null?0:groupInfo.getGroup_users().size()) + ")</font>"));
			holder.clickArea.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyItemClicked(info);
				}
			});
			
		} else if (mode == MODE_DISCUSSION_MEMBERS||mode==MODE_DEPARTMENT_ADMIN
				||mode==MODE_LEADER||mode==MODE_GROUP_ROOT
				||mode==MODE_ENTERPRISE_ADMIN||mode==MODE_APPROVER
				||mode==MODE_APPROVER_ALT||mode==MODE_LEADER_SELECT) {
			// Same name-plus-count text as the branch above, but without a click area, since these
			// modes select users rather than groups.
			holder.nameText.setText(Html.fromHtml("<font color=#333333>" + groupInfo.getGroup_name() + "</font>"
					+ "<font color=#C1C1C1>(" + groupInfo.getGroup_users().size() + ")</font>"));
		}
		return view;
	}

	// Item2,显示的是用户
	private View bindUserView(View view,final TreeNodeInfo<Object> info,GroupUser userInfo){
		// User row: the avatar section is shown and the check icon appears only in the
		// user-selecting modes.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.userRoot.setVisibility(View.VISIBLE);
		holder.orgRoot.setVisibility(View.VISIBLE);
		holder.dividerRoot.setVisibility(View.GONE);
		holder.collectProjectRoot.setVisibility(View.GONE);
		holder.nameText.setText(userInfo.getNickname());
		holder.nameText.setTextColor(0xff333333);
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		holder.clickArea.setVisibility(View.GONE);
		holder.collectRoot.setVisibility(View.GONE);
		holder.nameText.setPadding(0, 0, 0, 0);
		holder.adminIcon.setVisibility(View.GONE);
		holder.emptyHint.setVisibility(View.GONE);
		holder.nameText.setVisibility(View.VISIBLE);

		// A transparent placeholder shows until the avatar loads.
		ImageLoader.getInstance().displayImage(userInfo.getAvatar(),holder.avatar,DefaultBitmaps.getTransparent(),imageCallback);

		if (mode == MODE_DEFAULT || mode==MODE_CONTACT_ONLY || mode==MODE_PERSONAL) {
			holder.operateHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.GONE);
		} else if (mode == MODE_DISCUSSION_MEMBERS||mode==MODE_DEPARTMENT_ADMIN||mode==MODE_LEADER||mode==MODE_GROUP_ROOT
				||mode==MODE_ENTERPRISE_ADMIN||mode==MODE_APPROVER||mode==MODE_APPROVER_ALT||mode==MODE_CRM
				||mode==MODE_LEADER_SELECT) {

			holder.operateHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.VISIBLE);
			holder.selectIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelection(info);
				}
			});
			setCheckIcon(isSelected(info.getNodeId()),holder.selectIcon);
			// A preselected user gets a mode-specific text hint in place of the check icon.
			// onItemClick ignores clicks on such users in these modes.
			if (isPreselected(userInfo)) {
				holder.operateHint.setVisibility(View.VISIBLE);
				holder.selectIcon.setVisibility(View.GONE);
				if (mode==MODE_LEADER) {
					holder.operateHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
					holder.operateHint.setText("已是责任人");
				}else if (mode==MODE_DEPARTMENT_ADMIN) {
					holder.operateHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
					holder.operateHint.setText("已是部门成员");
				}else if (mode==MODE_ENTERPRISE_ADMIN) {
					holder.operateHint.setText("已是企业管理员");
				}else if (mode==MODE_LEADER_SELECT) {
					holder.operateHint.setText("已是考勤管理员");
				}else if (mode==MODE_DISCUSSION_MEMBERS) {
					holder.operateHint.setText("已是讨论组成员");
				}else if (mode==MODE_APPROVER||mode==MODE_APPROVER_ALT) {
					holder.operateHint.setText("已是审批人");
				}
			}
		}

		// Replaces the plain nickname set above with a version carrying a gray suffix, for users
		// the profile reports as organization managers.
		if (currentProfile.isOrganizationManager(userInfo.getUser_id())) {
			holder.nameText.setText(Html.fromHtml("<font color=#333333>" + userInfo.getNickname() + "</font>" + "<font color=#C1C1C1>(管理员)</font>"));
		}
		// Any user role greater than 0 shows the small badge over the avatar.
		if (userInfo.getUser_role()>0) {
			holder.adminIcon.setVisibility(View.VISIBLE);
		}else {
			holder.adminIcon.setVisibility(View.GONE);
		}
		return view;
	}

	private void notifyItemClicked(TreeNodeInfo<Object> info) {
		// Null-safe; does nothing when no listener was given.
		if (listener!=null) {
			listener.onItemClicked(info);
		}
	}
	
	/**
	 * Replaces the whole selection with every currently visible node id, including the "all" row
	 * itself. Rows inside collapsed groups are not visible, so they are not included.
	 */
	private void syncSelectionWithVisible() {
    	selectedItems.clear();
    	List<Object> list=getTreeStateManager().getVisibleList();
        selectedItems.addAll(list);
    }
	
	/**
	 * Works out the new state, applies any mode rules that clear or reshape the selection, updates
	 * the clicked node, and then redraws before notifying. Only group and user nodes change
	 * anything.
	 */
	private void toggleSelection(TreeNodeInfo<Object> info) {
		boolean selected = !isSelected(info.getNodeId());
		if (info.getNodeId() instanceof GroupInfo) {
			if (mode == MODE_DEPARTMENT_SINGLE ) {
				GroupInfo groupFlag =(GroupInfo) info.getNodeId();
				// Single-department mode: picking the "no_group" group clears all other picks, and
				// picking any other group removes the no-department group.
				if (selected && groupFlag.getGroup_special().equals("no_group")) {
					selectedItems.clear();
				}else if (selected) {
					updateSelection(false, ChatDataManager.getInstance().getCurrentGroupInfo().getNoDepartment());
				}
			}else if (mode == MODE_ORG_EMPTY) {
				// Selecting a group here first empties the selection and drops the no-department
				// group, so at most the clicked group stays selected. Deselecting only removes the
				// clicked group.
				if (selected) {
					selectedItems.clear();
					updateSelection(false, ChatDataManager.getInstance().getCurrentGroupInfo().getNoDepartment());
				}
			}else if (mode == MODE_ALL_COMPANY && ((GroupInfo)info.getNodeId()).getGroup_id().equals("1")) {
				if (selected) {
					syncSelectionWithVisible();
				}else {
					selectedItems.clear();
				}
			}else if (mode == MODE_ORG_SEARCH && ((GroupInfo)info.getNodeId()).getGroup_id().equals("1")) {
				if (selected) {
					syncSelectionWithVisible();
				}else {
					selectedItems.clear();
				}
			}
			
			updateSelection(selected, info.getNodeId());
			// For an ordinary group in all-company mode, the "all" node is added once the selection
			// reaches visibleCount-1 and removed as soon as anything is deselected. For example, 6
			// visible rows and a 5th selection gives 5 == 6-1, so "all" gets checked.
			if (mode == MODE_ALL_COMPANY) {
				if (!((GroupInfo)info.getNodeId()).getGroup_id().equals("1")) {
					if (selected) {
						if (selectedItems.size()==getTreeStateManager().getVisibleCount()-1) {
							selectedItems.add(companyGroup);
						}
					}else {
						selectedItems.remove(companyGroup);
					}
				}
			}else if (mode==MODE_CHILD_GROUPS) {
				GroupInfo selectedGroup=(GroupInfo)info.getNodeId();
				if (selected) {
					selectedItems.clear();
					selectedItems.add(selectedGroup);
					for (GroupInfo group : selectedGroup.getChildGroups()) {
						selectedItems.add(group);
					}
				}else {
					GroupInfo parentGroup=ChatDataManager.getInstance().findGroupInfo(selectedGroup.getParent_id());
					if (parentGroup!=null&&selectedItems.contains(parentGroup)) {
						selectedItems.clear();
						selectedItems.add(selectedGroup);
						for (GroupInfo group : selectedGroup.getChildGroups()) {
							selectedItems.add(group);
						}
						
					}else {
						selectedItems.clear();
					}
				}
			}
			// The redraw comes before the callback, so the listener sees the updated set and check
			// icons.
			refreshTree();
			if (listener!=null) {
				listener.onSelectionChanged(info,selected);
			}
		}else if (info.getNodeId() instanceof GroupUser) {
			// Caps count preselected users too. For example, 2 preselected plus 4 selected is 6,
			// which is at least 6, so a toast appears and nothing changes and no callback runs.
			// Deselecting is never blocked.
			if (mode == MODE_ENTERPRISE_ADMIN && selected && (preselected.size()+selectedItems.size()>=6)) {
				CommonUtils.showToast("企业管理员人数不能超过6个", 10);
			}else {
				if (mode == MODE_LEADER_SELECT && selected){
					 // The same kind of cap with a limit of 3, for example 1 preselected plus 2
					 // selected.
					 if (preselected.size()+selectedItems.size()>=3) {
						 CommonUtils.showToast("考勤管理员人数不能超过3个", 10);
						 return;
					 }
				}else if ((mode==MODE_APPROVER||mode==MODE_APPROVER_ALT)&&selected) {
					// Approver modes keep a single user: the earlier pick is cleared before the
					// new one is added.
					selectedItems.clear();
				}
				updateSelection(selected, info.getNodeId());
				refreshTree();
				if (listener!=null) {
					listener.onSelectionChanged(info,selected);
				}
			}
		}
	}

	/**
	 * Matches a user only against preselected users by user id, and a group only against
	 * preselected groups by group id. Any other type returns false.
	 */
	public boolean isPreselected(Object object){
		for (Object prevObject:preselected) {
			if (prevObject instanceof GroupUser && object instanceof GroupUser) {
				GroupUser prevUser=(GroupUser)prevObject;
				GroupUser objectUser=(GroupUser)object;
				if (objectUser.getUser_id().equals(prevUser.getUser_id())) {
					return true;
				}
			}else if(prevObject instanceof GroupInfo && object instanceof GroupInfo){
				GroupInfo prevGroup=(GroupInfo)prevObject;
				GroupInfo objectGroup=(GroupInfo)object;
				if (objectGroup.getGroup_id().equals(prevGroup.getGroup_id())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Users and groups are compared by id against entries of the same type. Other node types fall
	 * back to the set's contains.
	 */
	public boolean isSelected(Object object) {
		if (object instanceof GroupUser) {
			GroupUser user =(GroupUser)object;
			for (Object previousObject : selectedItems) {
				if (previousObject instanceof GroupUser) {
					GroupUser previousUser=(GroupUser) previousObject;
					if (user.getUser_id().equals(previousUser.getUser_id())) {
						return true;
					}
				}
			}
			return false;
		}else if (object instanceof GroupInfo) {
			GroupInfo group =(GroupInfo)object;
			for (Object previousObject : selectedItems) {
				if (previousObject instanceof GroupInfo) {
					GroupInfo previousgroup=(GroupInfo) previousObject;
					if (group.getGroup_id().equals(previousgroup.getGroup_id())) {
						return true;
					}
				}
			}
			return false;
		}
		return selectedItems.contains(object);
	}
	
	private void updateSelection(boolean selected, Object object) {
		if (selected) {
			// Adding does not check for an existing entry with the same id.
			selectedItems.add(object);
		} else {
			if (object instanceof GroupUser) {
				GroupUser user =(GroupUser)object;
				// Removes only the first entry with a matching id. The return right after remove
				// means the loop never steps its iterator past the change.
				for (Object previousObject : selectedItems) {
					if (previousObject instanceof GroupUser) {
						GroupUser previousUser=(GroupUser) previousObject;
						if (user.getUser_id().equals(previousUser.getUser_id())) {
							selectedItems.remove(previousObject);
							return;
						}
					}
				}
			}else if (object instanceof GroupInfo) {
				GroupInfo group =(GroupInfo)object;
				for (Object previousObject : selectedItems) {
					if (previousObject instanceof GroupInfo) {
						GroupInfo previousgroup=(GroupInfo) previousObject;
						if (group.getGroup_id().equals(previousgroup.getGroup_id())) {
							selectedItems.remove(previousObject);
							return;
						}
					}
				}
			}else {
				selectedItems.remove(object);
			}
		}
	}

	private void setCheckIcon(boolean selected,ImageView icon) {
		if (selected) {
			icon.setImageResource(R.drawable.icon_contact_select);
		} else {
			icon.setImageResource(R.drawable.icon_contact_unselect);
		}
	}

	/**
	 * Expands only the direct children of each top-level node, one level down. An empty tree
	 * returns at once.
	 */
	public void expandChildren() {
		List<Object> list = getTreeStateManager().getChildren(null);
		if (list.size() == 0) {
			return;
		}
		for (Object info : list) {
			getTreeStateManager().expandDirectChildren(info);
		}
	}

	/**
	 * Like expandChildren, but opens every level below each top-level node.
	 */
	public void expandAll() {
		List<Object> list = getTreeStateManager().getChildren(null);
		if (list.size() == 0) {
			return;
		}
		for (Object info : list) {
			getTreeStateManager().expandEverythingBelow(info);
		}
	}
	
	/**
	 * Looks the user up by id in ChatDataManager. An unknown id does nothing, with no callback.
	 * Here the listener is called before the redraw, unlike in toggleSelection.
	 */
	public void setUserSelected(String userId,boolean selected){
		GroupUser selectedUser=ChatDataManager.getInstance().getGroupUser(userId);
		if (selectedUser!=null) {
			updateSelection(selected, selectedUser);
			TreeNodeInfo<Object> info= getTreeStateManager().getNodeInfo(selectedUser);
			if (listener!=null) {
				listener.onSelectionChanged(info, selected);
			}
			refreshTree();
		}
	}
	
	/**
	 * Depth-first over all descendants of parent, applying the same state to each. Every level of
	 * the recursion also calls refreshTree.
	 */
	public void setChildrenSelected(Object parent,boolean selected) {
		for (Object object : getTreeStateManager().getChildren(parent)) {
			updateSelection(selected, object);
			setChildrenSelected(object,selected);
		}
		refreshTree();
	}

	/**
	 * Walks the ancestors from getParentList. On select, an ancestor is added only if all its
	 * direct children are selected, and otherwise removed. On deselect, every ancestor is removed.
	 * No redraw happens here.
	 */
	public void setParentsSelected(Object current,boolean selected) {
		for (Object object : getTreeStateManager().getParentList(current)) {
			if (selected) {
				if (areAllChildrenSelected(object)) {
					updateSelection(selected, object);
				}else {
					updateSelection(false, object);
				}
			}else {
				updateSelection(selected, object);
			}
		}
	}
	
	/**
	 * Looks only at direct children, and returns true for a node with no children.
	 */
	private boolean areAllChildrenSelected(Object current) {
		boolean result=true;
		for (Object object : getTreeStateManager().getChildren(current)) {
			if (!isSelected(object)) {
				result=false;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void onItemClick(View view, Object id) {
		// Each mode either toggles selection, reports the click to the listener, or falls through
		// to the base class for expand and collapse.
		TreeNodeInfo<Object> info= getTreeStateManager().getNodeInfo(id);
		 if (mode == MODE_CRM) {
			 // CRM: users always toggle, while groups toggle only for a manager or upper-group
			 // member, matching the icon hidden in bindGroupView.
			 if (!(id instanceof GroupInfo)
					 || ((GroupInfo)id).isCurGroupManagerOrUpGroupMem(UserSession.getCurrentUser().getId())) {
				 toggleSelection(info);
			 }
			 
		} else if  (mode == MODE_DEPARTMENT_SELECT) {
			// The cast holds because buildTree and addGroupChildren add only group nodes in
			// department-select mode. Preselected groups and groups the user may not pick are
			// ignored.
			GroupInfo referenceInfo=(GroupInfo)id;
			String parentRole = referenceInfo.getParentUserRole(currentProfile.getId(), true);
			if (isPreselected(referenceInfo)) {
				return;
			}else if (currentProfile.isOrganizationManager() || (parentRole!=null&&parentRole.equals("2"))) {
				notifyItemClicked(info);
			}
		} else if (mode == MODE_CROSS_DEPARTMENT
				||mode == MODE_PRIVATE_JOB
				||mode == MODE_PRIVATE_PROJECT
				||mode == MODE_MANAGER_SELECT
				||mode == MODE_PROJECT_FAVORITE) {
			// These modes pass every row click to the listener and do no selection here.
			notifyItemClicked(info);
		} else if (mode == MODE_DEPARTMENT_SINGLE
				||mode == MODE_ORG_EMPTY
				||mode == MODE_APPROVER_GROUP
				||mode == MODE_ALL_COMPANY
				||mode == MODE_ORG_SEARCH
				||mode == MODE_CHILD_GROUPS
				||mode == MODE_ATTENDANCE_ADMIN) {
			// Same group-selecting modes that show the check icon in bindGroupView.
			toggleSelection(info);
		} else {
			// Remaining modes: users toggle or report the click depending on the mode. Other nodes
			// follow the rules below.
			if (id instanceof GroupUser) {
				if (mode == MODE_DISCUSSION_MEMBERS
						||mode == MODE_DEPARTMENT_ADMIN
						||mode == MODE_LEADER
						||mode == MODE_GROUP_ROOT
						||mode == MODE_ENTERPRISE_ADMIN
						||mode == MODE_APPROVER
						||mode == MODE_APPROVER_ALT
						||mode == MODE_LEADER_SELECT) {
					if (!isPreselected((GroupUser)id)) {
						toggleSelection(info);
					}
				}else if (mode ==MODE_DEFAULT
						||mode == MODE_CONTACT_ONLY
						||mode == MODE_PERSONAL) {
					notifyItemClicked(info);
				}
			}else {
				// Leaf nodes that are not groups, such as projects, favourite contacts and
				// childless labels, are reported to the listener.
				if (!info.getWithChildren()&&!(id instanceof GroupInfo)) {
					notifyItemClicked(info);
				}
				
				// Labels expand or collapse through the base class only in default and personal
				// modes; groups and other nodes always do.
				if (info.getNodeId() instanceof String) {
					if (mode == MODE_DEFAULT || mode==MODE_PERSONAL) {
						super.onItemClick(view, id);
					}
				}else {
					super.onItemClick(view, id);
				}
			}
		}
	}
}
