/*
 * Shows the projects held by ChatDataManager in a pull-to-refresh list with the pull gesture
 * turned off. onCreateView builds the list, its fixed hint text and the adapter. The rows are
 * filled only when setEditMode is called: loadProjects copies the manager's project list into a
 * fresh list and hands it to the adapter.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.base.ProjectListAdapter;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ProjectListContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class AllProjectFragment extends BaseFragment {
    private ProjectListAdapter adapter = null;
    private PullToRefreshListView projectList;
    private TextView emptyHint;

    @Override
    public void bindData(final GroupsBaseActivity activity, Object module, int subType, TabFragmentAdapter fragmentAdapter) {
        super.bindFragment(activity, subType, fragmentAdapter);
    }

    @Override
    public void setEditMode(boolean is) {
        // The flag is ignored, so every call simply reloads the projects. It must not run before
        // onCreateView, because adapter stays null until then.
        loadProjects();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_project, container, false);
        projectList = (PullToRefreshListView) view.findViewById(R.id.project_list);
        emptyHint = (TextView) view.findViewById(R.id.empty_hint);
        emptyHint.setText("没有进行中的项目");
        adapter = new ProjectListAdapter(hostActivity, false);
        projectList.setAdapter(adapter);
        // Pulling cannot refresh, so loadProjects is the only way the rows change.
        projectList.setEnableRefresh(false);
        return view;
    }

    private void loadProjects() {
        // A new ArrayList is built, so the adapter gets its own list object rather than the one
        // the manager returned.
        ArrayList<ProjectListContent.ProjectItemContent> list = new ArrayList<>();
        list.addAll(ChatDataManager.getInstance().getProjectList());
        adapter.setProjects(list);
    }
}
