/*
 * Shows a tree of groups and projects built by OrganizationSelectAdapter and acts on what is
 * tapped, based on the runtime type of the node's payload. A group node opens that group's project
 * list, and a project node opens its detail route. The collect action on a project node sends a
 * ProjectStatusRequest. On success it clears the project's favourite flag, saves the manager's
 * project list and redraws the tree.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.ActivityNavigator;
import com.smart.base.ImageCache;
import com.smart.base.CommonUtils;
import com.smart.base.OrganizationSelectAdapter;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.BaseContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ProjectListContent;
import com.smart.custom.treeview.TreeNodeInfo;
import com.smart.custom.treeview.TreeViewList;
import com.smart.request.ProjectStatusRequest;
import com.smart.request.RequestCallback;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class DepartmentProjectFragment extends BaseFragment implements OrganizationSelectAdapter.SelectionListener {

    /**
     * Passed to the adapter at creation. The same instance is used for the life of the fragment.
     */
    public ImageCache treeModel = new ImageCache();
    private TreeViewList treeView;
    private ExcelAppModuleContent.ApproverReferenceContent approverRef;
    private OrganizationSelectAdapter treeAdapter;

    @Override
    public void bindData(final GroupsBaseActivity activity, Object module, int subType, TabFragmentAdapter fragmentAdapter) {
        super.bindFragment(activity, subType, fragmentAdapter);
    }

    @Override
    public void setEditMode(boolean is) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_department_project, container, false);
        initTree(view);
        return view;
    }

    private void initTree(View view) {
        treeView = (TreeViewList) view.findViewById(R.id.tree);
        // The adapter is given this fragment as its SelectionListener, so the three callbacks
        // below receive the tree's events.
        treeAdapter = OrganizationSelectAdapter.create(hostActivity, this,
                null,
                17,
                "", null, treeModel, null);
        treeView.setCollapsible(false);
        treeView.setAdapter(treeAdapter);
    }

    /**
     * Selection changes are ignored; only taps and collect actions do anything.
     */
    @Override
    public void onSelectionChanged(TreeNodeInfo<Object> node, boolean isSelected) {

    }

    @Override
    public void onItemClicked(TreeNodeInfo<Object> node) {
        // Dispatches on the node payload's class. Payloads of any type not checked here are
        // ignored.
        if (node.getNodeId() instanceof GroupInfoContent.GroupInfo) {
            GroupInfoContent.GroupInfo info = (GroupInfoContent.GroupInfo) node.getNodeId();
            ActivityNavigator.startGroupProjectList(hostActivity, info.getGroup_id(), false, false, null, null);
        } else if (node.getNodeId() instanceof ProjectListContent.ProjectItemContent) {
            ProjectListContent.ProjectItemContent p = (ProjectListContent.ProjectItemContent) node.getNodeId();
            // For example, a project with id "7" opens "project/detail/7".
            Router.getInstance().open("project/detail/" + p.getId());
        } else if (node.getNodeId() instanceof String) {
            String nodeId = (String) node.getNodeId();
            if (nodeId.equals("")) {
                ActivityNavigator.startGroupProjectList(hostActivity, "", false, false, null, null);
            } else if (nodeId.equals("")) {
                ActivityNavigator.startGroupProjectList(hostActivity, "", true, false, null, null);
            }
        }
    }

    @Override
    public void onCollectClicked(TreeNodeInfo<Object> node, OrganizationSelectAdapter.ViewHolder holder) {
        // Only project nodes respond; collect on a group node does nothing.
        Object object = node.getNodeId();
        if (object instanceof ProjectListContent.ProjectItemContent) {
            toggleFavorite((ProjectListContent.ProjectItemContent) object);
        }
    }

    private void toggleFavorite(final ProjectListContent.ProjectItemContent project) {
        ProjectStatusRequest request = new ProjectStatusRequest(project, false);
        request.setListener(new RequestCallback() {
            @Override
            public void onStart() {
                // Progress shows when the request starts and is dismissed on completion, whatever
                // the result.
                hostActivity.showSubmitProgress();
            }

            @Override
            public void onComplete(BaseContent result) {
                hostActivity.dismissProgress();
                if (CommonUtils.checkResponseSuccess(result, hostActivity, false)) {
                    // The flag changes on the node's project object in memory. The manager's
                    // current list is then saved and the tree refreshed so the change appears.
                    project.setIs_fav("0");
                    ArrayList<ProjectListContent.ProjectItemContent> list = ChatDataManager.getInstance().getProjectList();
                    ChatDataManager.getInstance().saveProjects(list);
                    treeAdapter.refresh();
                }
            }
        });
        // Starts the request; the callbacks above carry the result back to the UI.
        request.execute2();
    }
}
