/*
 * Shows the current user's pictures, as returned by ServerApi.getFileItems with its last flag
 * true, as rows of COLUMNS thumbnails, loading twenty pictures per page. A pull starts a
 * PictureLoadTask for page 1 and the load-more footer starts one for nextPage, and the loadTask
 * field allows only one task at a time. Each result lands in the pictures list, which the row
 * adapter cuts into groups of COLUMNS on every draw. Tapping a thumbnail opens a preview of all
 * loaded picture URLs at that picture. A long press opens a menu, and a successful delete there
 * removes the picture from the list.
 */
package com.smart.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.solmevia.utility.PullToRefreshListView;
import com.smart.activity.UserFileNewActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupFileListContent;
import com.smart.content.GroupFileListContent.GroupFileContent;
import com.smart.custom.FileOperateDialog;
import com.smart.custom.ImagePreviewDialog;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadMoreFooter;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.util.ArrayList;

public class FilePagePictureFragment extends BaseFragment
{
    public static final String PICTURE_TAG = "FilePagePictureFragment";
    /**
     * getView binds exactly four image views per row, so this value must match the four ImageView
     * ids in the row layout.
     */
    private static final int COLUMNS = 4;

    private PullToRefreshListView listView = null;
    private ArrayList<GroupFileListContent.GroupFileContent> pictures = null;
    private PictureRowAdapter adapter = null;
    private LoadMoreFooter loadMoreController = null;
    private PictureLoadTask loadTask = null;
    private LayoutInflater inflater = null;
    private RelativeLayout emptyHintView = null;
    /**
     * Page the footer asks for next. It is set to page + 1 after every successful response, even
     * one without data.
     */
    private int nextPage = 1;

    public FilePagePictureFragment()
    {
        super();
    }

    @Override
    public void bindData(GroupsBaseActivity _activity, Object identify, int position, TabFragmentAdapter owner)
    {
        super.bindFragment(_activity, position,owner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_file_page_picture, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view)
    {
        emptyHintView = (RelativeLayout)view.findViewById(R.id.empty_hint);
        listView = (PullToRefreshListView)view.findViewById(R.id.pic_list);
        
        loadMoreController = new LoadMoreFooter(hostActivity, listView, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks are ignored while any load is running, so results from two tasks never
                // mix in pictures.
                if(loadTask == null)
                {
                    // Page number follows the last page loaded, e.g. after page 3 it is page 4.
                    loadTask = new PictureLoadTask(nextPage, 2,true);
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
                    // A refresh asks for page 1 and, on success, replaces the whole list.
                    loadTask = new PictureLoadTask(1, 1,true);
                    loadTask.executeOnExecutor(BaseRequest.executor);
                }
            }
        });
        adapter = new PictureRowAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Works like a prepend to a list kept at whole pages. For example, with 20 pictures the last
     * one is dropped and the new one goes first, so the count stays 20 and the grid stays at 5
     * rows.
     */
    public void addPicture(GroupFileContent content)
    {
        if (pictures == null)
        {
            pictures = new ArrayList<GroupFileContent>();
        }
        if(pictures.size()%20 == 0 && pictures.size() != 0)
            pictures.remove(pictures.size()-1);
        pictures.add(0, content);
        updateEmptyHint();
        adapter.notifyDataSetChanged();
    }

    public boolean hasPictures()
    {
        // This is true once the list exists, even if it is empty, which means after a first
        // successful load or an addPicture call.
        return pictures != null ? true : false;
    }

    @Override
    public void setEditMode(boolean editMode)
    {
        // Unlike updateEmptyHint, this sets the hint without checking which tab is current.
        if (pictures == null || pictures.isEmpty())
        {
            emptyHintView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyHintView.setVisibility(View.INVISIBLE);
        }
        if (pictures == null && loadTask == null)
        {
            listView.addEmptyHintView();
        }

    }

    private void updateEmptyHint()
    {
    	// The host must be a UserFileNewActivity for this cast. The hint changes only while the
    	// current tab label equals this fragment's label.
    	if(!((UserFileNewActivity)hostActivity).getCurrentTabString().equals("图片")) return;
        if (pictures == null || pictures.isEmpty())
        {
            emptyHintView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyHintView.setVisibility(View.INVISIBLE);
        }
    }

    // mode 1: pull-to-refresh, mode 2: load the next page
    public class PictureLoadTask extends AsyncTask<Void, Void, Void>
    {
        private int page;
        private int mode;
        /**
         * Inside the task, this.result means this field; the onPostExecute parameter of the same
         * name is always null.
         */
        private GroupFileListContent result;

        PictureLoadTask(int page, int mode,boolean isFirstTime)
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
            // Blocks the worker thread; the response is checked on the main thread in
            // onLoadFinished.
            result = ServerApi.getFileItems(hostActivity.currentUser.getId(), hostActivity.currentUser.getToken(), page, true);
            return null;
        }		
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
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
            // Reset first, so the next pull or footer click can start a task even after a failure.
            loadTask = null;

            if (mode == 1)
            {
                listView.finishRefresh();                
            }

            if (CommonUtils.checkResponseSuccess(this.result, hostActivity,false))
            {                
                if (pictures == null)
                    pictures = new ArrayList<GroupFileContent>();
                if (mode == 1)
                    pictures.clear();
                // nextPage advances even when getData is null, so the next click asks for the page
                // after this one.
                nextPage = page + 1;
                if(this.result.getData() != null)
                {
                    pictures.addAll(this.result.getData());
                    // A full page of 20 keeps the footer clickable; any shorter page counts as the
                    // last one and hides it.
                    if(this.result.getData().size() == 20)
                            loadMoreController.showClickToLoad();
                    else
                            loadMoreController.hideFooter();
                }                    
                updateEmptyHint();
                adapter.notifyDataSetChanged();
            } 
            else if(mode == 2)
			{
				// A failed page load keeps the footer clickable for a retry; a failed refresh
				// hides it.
				loadMoreController.showClickToLoad();
			}
			else
			{
				loadMoreController.hideFooter();
			}
        }
    }

    // each row shows up to COLUMNS pictures
    public class PictureRowAdapter extends KeyedBaseAdapter
    {
        @Override
        public int getCount()
        {
            if (pictures == null)
                return 0;
            // Row count is the picture count divided by COLUMNS, rounded up. For example, 10
            // pictures give 2 full rows plus 1 partial row, so 3 rows.
            return (pictures.size() / COLUMNS) + (pictures.size() % COLUMNS > 0 ? 1 : 0);
        }

        @Override
        public Object getItem(int position)
        {
            if (pictures == null)
                return null;
            ArrayList<GroupFileContent> contents = new ArrayList<GroupFileListContent.GroupFileContent>();
            // Builds a new list on each call with up to COLUMNS pictures from position * COLUMNS.
            // For example, with 10 pictures, row 2 gets indices 8 and 9.
            for (int i = position * COLUMNS, count = 0; i < pictures.size() && count < COLUMNS; i++, count++)
            {
                contents.add(pictures.get(i));
            }
            return contents;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }

        public class RowHolder
        {
            ImageView[] images;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final RowHolder holder;
            // Collects the URL of every loaded picture, not just this row's, so the preview can
            // move across all pictures. The list is rebuilt on each getView call.
            final ArrayList<String> imgUrls = new ArrayList<String>(); 
            for(GroupFileContent gc : pictures ){
            	 imgUrls.add(gc.getFile_url());
            }
            // A new preview dialog is created for each row draw and shared by that row's click
            // listeners.
            final ImagePreviewDialog dialog = new ImagePreviewDialog(hostActivity);
            if (convertView == null)
            {
                holder = new RowHolder();
                convertView = inflater.inflate(R.layout.group_file_pic_listarray, null);
                holder.images = new ImageView[COLUMNS];
                holder.images[0] = (ImageView)convertView.findViewById(R.id.group_file_pic_img1);
                holder.images[1] = (ImageView)convertView.findViewById(R.id.group_file_pic_img2);
                holder.images[2] = (ImageView)convertView.findViewById(R.id.group_file_pic_img3);
                holder.images[3] = (ImageView)convertView.findViewById(R.id.group_file_pic_img4);
                
                // Sizes are set only when a row is inflated; recycled rows keep the size they
                // already have.
                setThumbnailSize(holder.images[0]);
                setThumbnailSize(holder.images[1]);
                setThumbnailSize(holder.images[2]);
                setThumbnailSize(holder.images[3]);
                convertView.setTag(holder);
            }
            else
            {
                holder = (RowHolder)convertView.getTag();
            }
            ArrayList<GroupFileContent> contents = (ArrayList<GroupFileContent>)getItem(position);
            for (int i = 0; i < COLUMNS; i++)
            {
                if (i < contents.size())
                {                	
                	final GroupFileContent file = contents.get(i);
                    holder.images[i].setVisibility(View.VISIBLE);
                    // Clears the old bitmap before the load starts, so a recycled cell does not
                    // briefly show the previous picture.
                    holder.images[i].setImageBitmap(null);
                    // Loads the thumbnail URL that CommonUtils.getThumbnailUrl derives from the
                    // file URL, not the full image.
                    com.tornero.image.ImageLoader.getInstance().displayImage(
                            CommonUtils.getThumbnailUrl(file.getFile_url()), holder.images[i], null, hostActivity.resourceHolder);                    

					holder.images[i].setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
							showPictureMenu(file);
							return true;
                        }
                    });
                    holder.images[i].setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// indexOf returns the first equal URL, so if two pictures share a URL
							// the preview opens at the first one.
							dialog.showUrls(imgUrls, imgUrls.indexOf(file.getFile_url()));
						}
					});
                }
                else
                {
                    // INVISIBLE keeps the empty cells' width, so the thumbnails in a partial last
                    // row stay aligned with the rows above.
                    holder.images[i].setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        private void setThumbnailSize(ImageView imageView)
        {
            // A quarter of the screen width minus 40dp, used for both sides. For example, if
            // getScreenWidthMinusDp returns 1000 pixels, each thumbnail is 250 by 250.
            int width = (int)(CommonUtils.getScreenWidthMinusDp((Context)hostActivity, 40) * 0.25f);
            // This cast requires each ImageView to sit directly inside a LinearLayout in the row
            // layout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
            params.width = width;
            params.height = width;
            imageView.setLayoutParams(params);
        }
    }

    /**
     * Opens the operations dialog for one picture. A successful delete removes that object from
     * pictures, redraws the grid and refreshes the hint.
     */
    private void showPictureMenu(GroupFileContent content)
    {
        FileOperateDialog dialog = new FileOperateDialog(hostActivity, content, new FileOperateDialog.OnFileDeletedListener()
        {
            @Override
            public void onDeleted(boolean success, GroupFileContent currentFile)
            {
                if (success == true)
                {
                    pictures.remove(currentFile);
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

        // A successful return from the file list screen triggers listView.addEmptyHintView() on this tab.
        if (requestCode == AppConstants.REQUEST_MOVE_OR_UPLOAD_FILE && resultCode == Activity.RESULT_OK)
        {
            listView.addEmptyHintView();
        }
    }
}
