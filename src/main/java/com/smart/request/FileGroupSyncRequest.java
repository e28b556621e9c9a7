/*
 * Builds the visit file folder list by taking the list from ServerApi.getVisitFileGroupList and
 * appending one folder for each project in ChatDataManager. Projects are ordered with favorites
 * first, sorted by ProjectCompartor(true), then the rest by creation time. Each project folder
 * carries the project's id and title, is marked as a project special folder, and has can_view set
 * to "1".
 */
package com.smart.request;

import com.smart.base.AppConstants;
import com.smart.content.BaseContent;
import com.smart.content.ProjectListContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Collections;

public class FileGroupSyncRequest extends BaseRequest {

    /**
     * Filled by addProjectFolders and appended to the data of the returned content.
     */
    private ArrayList<VisitFileGroupListContent.VisitFileGroupContent> crmGroups = new ArrayList<>();

    @Override
    protected BaseContent buildContent() {
        VisitFileGroupListContent localContent = ServerApi.getVisitFileGroupList();
        if (localContent == null) {
            // When nothing comes back, a new empty content object is used so the project folders
            // can still be appended to it.
            localContent = new VisitFileGroupListContent();
        }

        // Must run before the append below, since it fills crmGroups.
        addProjectFolders();

        ArrayList<VisitFileGroupListContent.VisitFileGroupContent> existingFolders = localContent.getData();

        existingFolders.addAll(crmGroups);

        return localContent;
    }

    private void addProjectFolders() {
        ArrayList<ProjectListContent.ProjectItemContent> projectList = ChatDataManager.getInstance().getProjectList();
        if (projectList != null) {
            ArrayList<ProjectListContent.ProjectItemContent> sortedProjects = sortProjects(projectList);
            for (ProjectListContent.ProjectItemContent project : sortedProjects) {
                if (project != null) {
                    VisitFileGroupListContent.VisitFileGroupContent folderItem = new VisitFileGroupListContent.VisitFileGroupContent();
                    folderItem.setId(project.getId());
                    folderItem.setFolder_name(project.getTitle());
                    folderItem.setFolder_special(AppConstants.FOLDER_SPECIAL_PROJECT);
                    folderItem.setCan_view("1");
                    crmGroups.add(folderItem);
                }
            }
        }
    }

    /**
     * Splits projects on whether is_fav equals "1", sorts each group on its own and joins them, so
     * every favorite comes before every other project whatever its date. Example: [P1 not
     * favorite, P2 favorite, P3 not favorite] gives P2 first, then P1 and P3 in
     * CreatedTimeComparator order.
     */
    private ArrayList<ProjectListContent.ProjectItemContent> sortProjects(ArrayList<ProjectListContent.ProjectItemContent> projectList) {
        ArrayList<ProjectListContent.ProjectItemContent> sortedList = new ArrayList<>();

        ArrayList<ProjectListContent.ProjectItemContent> favorites = new ArrayList<>();
        ArrayList<ProjectListContent.ProjectItemContent> others = new ArrayList<>();

        if (projectList != null) {
            for (int i = 0; i < projectList.size(); ++i) {
                if (projectList.get(i).getIs_fav().equals("1")) {
                    favorites.add(projectList.get(i));
                } else {
                    others.add(projectList.get(i));
                }
            }
        }

        Collections.sort(favorites, new ProjectListContent.ProjectCompartor(true));
        Collections.sort(others, new ProjectListContent.CreatedTimeComparator());

        sortedList.addAll(favorites);
        sortedList.addAll(others);

        return sortedList;
    }
}
