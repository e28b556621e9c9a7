/*
 * Refreshes the visit file folder tree incrementally and merges it with the locally cached copy.
 * The listener's onStart reads the cached list from ChatDataManager into localGroupList.
 * buildContent then asks the server for groups changed since that list's stamp, or for everything
 * with an empty stamp when localGroupList is null, which includes the case where onStart has not
 * run. On a successful response, onComplete updates the selected index from the CRM folder's file
 * count, merges online and local documents, sets the stamp and stores the result back into
 * ChatDataManager.
 */
package com.smart.request;

import com.smart.base.CommonUtils;
import com.smart.base.FeedManager;
import com.smart.base.TaskQueue;
import com.smart.content.BaseContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class FileGroupMergeRequest extends BaseRequest {

    /**
     * The server response. buildContent sets it, and onComplete sets it again from the content it
     * receives.
     */
    private VisitFileGroupListContent onlineGroupList = null;
    /**
     * The cached tree captured in onStart. Its stamp drives the incremental fetch, and its folders
     * supply the local documents during the merge.
     */
    private VisitFileGroupListContent localGroupList = null;

    public FileGroupMergeRequest() {
        super();
        setListener(new RequestCallback() {
            @Override
            public void onComplete(BaseContent content) {
                onlineGroupList = (VisitFileGroupListContent) content;

                // The request is reported finished to TaskQueue before the response is checked, so
                // this also happens for failed responses.
                TaskQueue.getInstance().onTaskFinished(FileGroupMergeRequest.this);
                if (CommonUtils.checkResponseSuccess(onlineGroupList, null,
                        false)) {
                    if (onlineGroupList != null
                            && onlineGroupList.getData() != null) {
                        VisitFileGroupListContent.VisitFileGroupContent crmFolder = onlineGroupList
                                .getCrmFolder();
                        if (crmFolder != null) {
                            ChatDataManager manager = ChatDataManager.getInstance();
                            // This runs only when the response has data and contains a CRM folder;
                            // FeedManager is notified afterwards.
                            manager.setSelectedIndex(crmFolder.getFileCount());

                            FeedManager.notifySmartCover();
                        }
                    }

                    // The merge changes onlineGroupList in place: disabled folders and documents
                    // are removed, and documents are marked as modified.
                    mergeContent(onlineGroupList, localGroupList);

                    if (localGroupList != null) {
                        // The stored stamp comes from the local copy's latest file modify date,
                        // not from the server response; with no local copy it is "0".
                        String modifyStamp = localGroupList
                                .getLatelyFileModifyDate(false);

                        onlineGroupList.setLast_modified_stamp(modifyStamp);

                        ChatDataManager.getInstance().setVisitFileGroups(
                                onlineGroupList);
                    } else {
                        onlineGroupList.setLast_modified_stamp("0");
                        ChatDataManager.getInstance().setVisitFileGroups(
                                onlineGroupList);
                    }
                }
            }

            @Override
            public void onStart() {
                localGroupList = ChatDataManager.getInstance()
                        .getVisitFileGroups();
            }
        });
    }

    @Override
    protected BaseContent buildContent() {
        // With a cached list, only groups changed since its stamp are requested; otherwise an
        // empty stamp is sent. The second argument is 1 in both cases.
        if (localGroupList != null) {
            onlineGroupList = ServerApi.getVisitFileGroupsSince(
                    localGroupList.getLast_modified_stamp(), 1);
        } else {
            onlineGroupList = ServerApi.getVisitFileGroupsSince("", 1);
        }

        return onlineGroupList;
    }

    /**
     * Entry point of the merge; it does nothing when the response or its top-level list is null.
     */
    private void mergeContent(VisitFileGroupListContent onlineContent,
            VisitFileGroupListContent localContent) {
        if (onlineContent != null) {
            ArrayList<VisitFileGroupListContent.VisitFileGroupContent> onlineGroupList = onlineContent
                    .getData();

            if (onlineGroupList != null) {
                mergeFolders(onlineGroupList, localContent);
            }
        }
    }

    /**
     * Walks the folder tree recursively. Folders are visited from last to first so that remove(i)
     * does not shift folders not yet visited, and folders whose enable value is "0" are dropped.
     * For a folder with no match by id in localContent, every document is marked modified and
     * disabled documents are removed. A folder with a match gets its documents from
     * mergeDocuments.
     */
    private void mergeFolders(
            ArrayList<VisitFileGroupListContent.VisitFileGroupContent> onlineGroupList,
            VisitFileGroupListContent localContent) {
        if (onlineGroupList == null || onlineGroupList.isEmpty()) {
            return;
        }

        VisitFileGroupListContent.VisitFileGroupContent localFolder = null;
        for (int i = onlineGroupList.size() - 1; i >= 0; --i) {
            VisitFileGroupListContent.VisitFileGroupContent crmFolder = onlineGroupList
                    .get(i);
            if (crmFolder.getEnable().equals("0")) {
                onlineGroupList.remove(i);
                continue;
            }
            if (localContent != null) {
                localFolder = localContent
                        .getFolderWithId(crmFolder.getId());
            } else {
                localFolder = null;
            }

            if (localFolder == null) {

                if (crmFolder.getDocuments() != null) {
                    // The loop runs backwards for the same reason as the folder loop: removing
                    // entry j does not disturb the entries still to be visited.
                    for (int j = crmFolder.getDocuments().size() - 1; j >= 0; --j) {
                        VisitFileGroupListContent.FileTypeContent temp = crmFolder
                                .getDocuments().get(j);
                        temp.setIsModify("1");
                        if (temp.getEnable().equals("0")) {
                            crmFolder.getDocuments().remove(j);
                        }
                    }
                }

            } else {
                crmFolder.setDocuments(mergeDocuments(
                        crmFolder.getDocuments(), localFolder.getDocuments()));
            }
        }

        // Only the folders that survived are recursed into, so subfolders of a removed folder are
        // never visited.
        for (VisitFileGroupListContent.VisitFileGroupContent folder : onlineGroupList) {
            mergeFolders(folder.getFolder_subs(), localContent);
        }
    }


    /**
     * Builds a new list: first the enabled online documents, each marked modified, then the local
     * documents whose id is absent from the online list, in local order. A local document whose id
     * matches a disabled online document is also left out, because containsFileType checks the
     * full online list. Example: online [A enabled, B with enable "0"] and local [B, C] give [A,
     * C].
     */
    private ArrayList<VisitFileGroupListContent.FileTypeContent> mergeDocuments(
            ArrayList<VisitFileGroupListContent.FileTypeContent> onlineDocuments,
            ArrayList<VisitFileGroupListContent.FileTypeContent> localDocuments) {
        ArrayList<VisitFileGroupListContent.FileTypeContent> documents = new ArrayList<VisitFileGroupListContent.FileTypeContent>();

        ArrayList<VisitFileGroupListContent.FileTypeContent> localToOnline = new ArrayList<VisitFileGroupListContent.FileTypeContent>();
        if (localDocuments != null && !localDocuments.isEmpty()) {
            for (VisitFileGroupListContent.FileTypeContent temp : localDocuments) {
                if (!containsFileType(temp.getId(), onlineDocuments)) {
                    localToOnline.add(temp);
                }
            }
        }

        if (onlineDocuments != null && !onlineDocuments.isEmpty()) {
            for (VisitFileGroupListContent.FileTypeContent temp : onlineDocuments) {
                if (!temp.getEnable().equals("0")) {
                    temp.setIsModify("1");
                    documents.add(temp);
                }
            }
        }

        documents.addAll(localToOnline);

        return documents;
    }


    /**
     * A linear scan comparing ids with equals; a null list counts as not containing the id.
     */
    private boolean containsFileType(String id,
            ArrayList<VisitFileGroupListContent.FileTypeContent> infos) {
        if (infos != null) {
            Iterator<VisitFileGroupListContent.FileTypeContent> iterator = infos.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId().equals(id)) {
                    return true;
                }
            }
        }

        return false;
    }
}
