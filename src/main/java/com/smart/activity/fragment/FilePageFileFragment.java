/*
 * Shows the current user's files, as returned by ServerApi.getFileItems with its last flag false,
 * in a pull-to-refresh list that loads twenty entries per page. A pull starts a FileLoadTask for
 * page 1, and the load-more footer starts one for the page after loadedPages. Both handlers check
 * loadTask first, so only one task runs at a time, and the task clears it when it finishes.
 * Results go into the files list, which the adapter reads on every redraw; addFile and a
 * successful delete from the file menu edit the same list in place. The empty hint is refreshed
 * after each change, but only while the host's current tab matches this fragment.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.activity.UserFileNewActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.custom.FileOperateDialog;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class FilePageFileFragment extends BaseFragment
{
    public static final String FILE_TAG = "FilePageFileFragment";

    private PullToRefreshListView listView = null;
    private ArrayList<GroupFileContent> files = null;
    private FileListAdapter adapter = null;
    private LoadMoreFooter loadMoreController = null;
    /**
     * Holds the task in flight, or null when idle; onLoadFinished sets it back to null so the next
     * pull or click can start.
     */
    private FileLoadTask loadTask = null;
    /**
     * Highest page that came back with data; it stays 0 until the first page arrives, so a footer
     * click before any load asks for page 1.
     */
    private int loadedPages = 0;

    /**
     * Kept from onCreateView because the adapter inflates its row layouts with it later.
     */
    private LayoutInflater inflater = null;
    private RelativeLayout emptyHintView = null;

    public FilePageFileFragment()
    {
        super();
    }

    @Override
    public void bindData(GroupsBaseActivity _activity, Object identify, int position, TabFragmentAdapter owner)
    {
        // The identify argument is ignored; only the activity, position and owner are passed on.
        super.bindFragment(_activity, position,owner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_file_page_file, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view)
    {
        emptyHintView = (RelativeLayout)view.findViewById(R.id.empty_hint);
        listView = (PullToRefreshListView)view.findViewById(R.id.file_list);
        
        loadMoreController = new LoadMoreFooter(hostActivity, listView, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks are ignored while a refresh or page load is running, so two tasks never
                // write into files at the same time.
                if(loadTask == null)
                {
                    // Next page number follows the last page received, e.g. after pages 1 and 2
                    // it is 3.
                    loadTask = new FileLoadTask(loadedPages + 1, 2,false);
                    // Runs on the shared BaseRequest executor instead of AsyncTask's default one.
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if(loadTask == null)
                {
                    // Mode 1 asks for page 1 again, and on success it replaces the whole list
                    // instead of appending to it.
                    loadTask = new FileLoadTask(1, 1,false);
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        // The adapter holds no copy of the data; it reads the fragment's files field directly.
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void setEditMode(boolean editMode)
    {
        // The editMode flag is not used. The call refreshes the hint, and when nothing has been
        // loaded and no task is running it shows the list's own empty hint.
        updateEmptyHint();
        if (files == null && loadTask == null)
        {
            listView.addEmptyHintView();
        }

    }

    public void addFile(GroupFileContent content)
    {
        // The list is created on first use, so a file can be added before any page has loaded.
        if (files == null)
        {
            files = new ArrayList<GroupFileContent>();
        }
        // When the list holds whole pages of 20, the last entry is dropped so the count stays a
        // multiple of 20, e.g. 40 stays 40 and the next page requested remains 3.
        if(files.size()%20 == 0 && files.size() != 0)
            files.remove(files.size()-1);
        // Index 0 puts the newest file at the top of the list.
        files.add(0, content);
        updateEmptyHint();
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyHint()
    {
    	// hostActivity must be a UserFileNewActivity, or the cast throws. The method returns early
    	// unless the host's current tab label equals this fragment's label, so the hint only
    	// changes while this tab is showing.
    	if(!((UserFileNewActivity)hostActivity).getCurrentTabString().equals("文件")) return;
        if (files == null || files.isEmpty())
        {
            emptyHintView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE, so the hint keeps its space in the layout.
            emptyHintView.setVisibility(View.INVISIBLE);
        }
    }

    // mode 1: pull-to-refresh, mode 2: load the next page
    public class FileLoadTask extends AsyncTask<Void, Void, Void>
    {
        private int page;
        private int mode;
        /**
         * Written by loadPage on the worker thread and read in onLoadFinished on the main thread;
         * AsyncTask runs onPostExecute only after doInBackground returns.
         */
        private GroupFileListContent content;
        FileLoadTask(int page, int mode,boolean isFirstTime)
        {
            this.page = page;
            this.mode = mode;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadPage(params);
        }

        protected Void loadPage(Void... params)
        {
            // This network call blocks the worker thread. Whether it succeeded is decided later by
            // checkResponseSuccess, not here.
            content = ServerApi.getFileItems(hostActivity.currentUser.getId(), hostActivity.currentUser.getToken(), page, false);
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Only page loads show the footer spinner, because a pull already shows the list's
            // refresh indicator.
            if(mode == 2)
                loadMoreController.showLoading();        
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onLoadFinished(result);
        }

        protected void onLoadFinished(Void result)
        {
            super.onPostExecute(result);
            // Cleared before anything else, so a new pull or click is accepted even when this load
            // failed.
            loadTask = null;

            // Only mode 1 calls listView.finishRefresh().
            if (mode == 1)
            {
                listView.finishRefresh();                
            }
            if (CommonUtils.checkResponseSuccess(content, hostActivity,false))
            {                
                if (files == null)
                    files = new ArrayList<GroupFileContent>();
                if (mode == 1)
                    files.clear();
                if(content.getData() != null)
                {
                    files.addAll(content.getData());
                    // loadedPages moves forward only when data is present, so a successful but
                    // empty response asks for the same page on the next click.
                    loadedPages = page;
                    // A full page of 20 suggests more may follow, so the footer offers another
                    // load. A shorter page, for example 7 entries, counts as the last one and
                    // hides the footer.
                    if(content.getData().size() == 20)
                            loadMoreController.showClickToLoad();
                    else
                            loadMoreController.hideFooter();
                }                    
                updateEmptyHint();
                adapter.notifyDataSetChanged();
            } 
            else if(mode == 2)
			{
				// A failed page load leaves the footer clickable so the user can retry; a failed
				// refresh hides it instead.
				loadMoreController.showClickToLoad();
			}
			else
			{
				loadMoreController.hideFooter();
			}
        }
    }

    /**
     * Each row shows one entry of files, in list order.
     */
    public class FileListAdapter extends KeyedBaseAdapter
    {
        @Override
        public int getCount()
        {
            return files == null ? 0 : files.size();
        }

        @Override
        public Object getItem(int position)
        {
            return files == null ? null : files.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        public class ViewHolder
        {
            ImageView icon;
            TextView titleView;
            TextView descView;
            TextView timeView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // Reuses recycled rows through a ViewHolder stored in the tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.user_file_listarray, null);
                holder.icon = (ImageView)convertView.findViewById(R.id.group_file_type_icon);
                holder.titleView = (TextView)convertView.findViewById(R.id.group_file_title);
                holder.descView = (TextView)convertView.findViewById(R.id.group_file_desc);
                holder.timeView = (TextView)convertView.findViewById(R.id.group_file_time);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder)convertView.getTag();
            // Declared final so the click listener below can capture this row's entry.
            final GroupFileListContent.GroupFileContent content = (GroupFileListContent.GroupFileContent)getItem(position);
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showFileMenu(content);
                }
            });
            // The title falls back from title to file name to an empty string. The empty text is
            // set explicitly so a recycled row does not keep the previous row's title.
            if (!content.getTitle().equals(""))
            {
                holder.titleView.setText(content.getTitle());
            }
            else if (!content.getFile_name().equals(""))
            {
                holder.titleView.setText(content.getFile_name());
            }
            else
            {
                holder.titleView.setText("");
            }
            // AppConstants.getFileIcon picks the icon from the file URL.
            int fileType = AppConstants.getFileIcon(content.getFile_url());
            holder.icon.setImageResource(fileType);

            // The names sent by the server are defaults. They are replaced by the nickname and
            // group name cached in ChatDataManager when the ids are non-empty and a match is
            // found.
            String nickName = content.getNickname();
            String groupName = content.getFrom_group_name();
            if(!content.getUser_id().equals(""))
            {
            	GroupUser user = ChatDataManager.getInstance().getGroupUser(content.getUser_id());
            	if(user != null)
            		nickName = user.getNickname();
            }
            if(!content.getFrom_group_id().equals(""))
            {
            	GroupInfo groupInfo = ChatDataManager.getInstance().findGroupInfo(content.getFrom_group_id());
            	if(groupInfo != null)
            		groupName = groupInfo.getGroup_name();
            }
            // With both names, desc combines the nickname, the group name and fixed text; with
            // only a nickname it uses the nickname and shorter text; with no nickname it stays
            // empty.
            String desc = "";
            if(!groupName.equals("") && !nickName.equals(""))
            	desc = nickName+"在"+groupName+"上传";
            else if(!nickName.equals(""))
            	desc = nickName+"上传";
            holder.descView.setText(desc);
            holder.timeView.setText(content.getCreated());

            return convertView;
        }
    }

    /**
     * Opens the operations dialog for one file. When a delete succeeds, the listener removes that
     * object from files and redraws the list.
     */
    private void showFileMenu(GroupFileContent content)
    {
        FileOperateDialog dialog = new FileOperateDialog(hostActivity, content, new FileOperateDialog.OnFileDeletedListener()
        {
            @Override
            public void onDeleted(boolean success, GroupFileContent currentFile)
            {
                if (success == true)
                {
                    files.remove(currentFile);
                    adapter.notifyDataSetChanged();
                    updateEmptyHint();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE && resultCode == Activity.RESULT_OK)
        {
            // After a successful move or upload, only the list's empty hint is shown; no reload is
            // started here.
            listView.addEmptyHintView();
        }
    }
}
