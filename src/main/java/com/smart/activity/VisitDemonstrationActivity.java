/*
 * Shows one level of a visit document folder as a grid of subfolders and documents, tracks which
 * documents still need downloading or syncing, and runs a remote expert support session. onCreate
 * builds the views and grid layout. onUserChanged then loads the folder from ChatDataManager,
 * fills the shared items list that FileAdapter renders, and registers for DownloadManager
 * callbacks, which onPause removes. Download callbacks are tagged with a document id, and
 * FileAdapter's key map turns that id back into the visible cell. Broadcast events 16 to 18 switch
 * the support label between its idle and connected forms.
 */
package com.smart.activity;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolio.cloudcc.CloudCallFacade;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.DownloadManager;
import com.photoselector.ui.PhotoPreviewActivity;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.content.FileItemContent;
import com.smart.content.VisitFileGroupListContent;
import com.smart.content.VisitFileGroupListContent.FileTypeContent;
import com.smart.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.request.BaseRequest;
import com.smart.request.FetchTask;
import com.smart.service.ChatDataManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class VisitDemonstrationActivity extends GroupsBaseActivity implements DownloadManager.DownloadCallback {
	/**
	 * Folder to show, read from the launching intent in onCreate; when lookup by this id fails,
	 * onUserChanged falls back to the root CRM folder.
	 */
	private String folderId = "";
    private VisitFileGroupContent currentFolder = null;
    /**
     * Adapter backing list, holding VisitFileGroupContent subfolders followed by FileTypeContent
     * documents; getView branches on the runtime type of each entry.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private FileAdapter adapter;
    private TextView supportText,refreshCountText,titleText;
    private TextView breakText;
    private GridView fileGrid;
    /**
     * Square cell edge in pixels, set by initGridLayout and applied to every inflated cell in
     * FileAdapter.getView.
     */
    private int columnWidth;
    private RelativeLayout refreshLayout,fullLayout;
    private RelativeLayout titleBar;
    // 16: expert connected, 17: connection failed, 18: remote support disconnected
    private static int status = 17;
    private VisitDemonstrationActivity self = this;
    private LinearLayout backButton;
    private ImageView refreshIcon;
    /**
     * Formatted byte total of modified files, refreshed by updateModifyState only while the
     * modified count is positive, and shown in the download-all confirmation.
     */
    private String sizeText = "";
    
    /**
     * Root CRM folder whose modify counts drive the refresh button; download callbacks re-read its
     * state and onFail looks up the failed document's name in it.
     */
    VisitFileGroupContent rootFolder = null;
    /**
     * Shared handler for the back button, disconnect text and refresh button; full_layout is
     * registered too but reaches the default branch and does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.groups_titlebar_left_btn:
				finish();
				break; 
			case R.id.break_text:
				confirmDisconnect();     
				break;
			case R.id.refesh_layout:
				confirmDownloadAll();
				break;
			default:
				break;
			}
		}
	};
    
    
    /**
     * Reloads the current folder and rebuilds the grid; runs after onCreate, so every view and the
     * adapter it touches already exist. When no folder is found it shows a toast and calls finish,
     * and the root folder is looked up separately to refresh the modified-file badge.
     */
    @Override
    public void onUserChanged(boolean authed) {
    	currentFolder = ChatDataManager.getInstance().getVisitFolder(folderId);
    	if(currentFolder == null)
    	{
    		currentFolder = ChatDataManager.getInstance().getCrmFolder();
    	}
    	if(currentFolder == null)
    	{
    		CommonUtils.showToast("\u6587\u4ef6\u5939\u4e0d\u5b58\u5728", 10);
    		finish();
    	}
    	rootFolder = ChatDataManager.getInstance().getCrmFolder();
    	if(rootFolder != null)
    	{
    		updateModifyState(rootFolder);	   
    	}
		if(status == 16)
		{
			showExpertConnected();
		}
		else
		{
			showTechSupport();
		}
    	// Subfolders are appended before documents, so folders always occupy the first grid cells.
    	items.clear();
    	if(currentFolder!= null)
    	{
              titleText.setText(currentFolder.getFolder_name());
    		  ArrayList<VisitFileGroupContent> visitGroupList = currentFolder.getCanViewFolder_subs();
    		  if(visitGroupList != null){
    			  items.addAll(visitGroupList);
    		  }
    	      if(currentFolder.getDocuments() != null)
    	      {
    	    	items.addAll(currentFolder.getDocuments());
    	      }
    	}
    	adapter.notifyDataSetChanged();
    	// Registered here and removed in onPause, so download callbacks only update this screen
    	// while it is in the foreground.
    	DownloadManager.addListener(this);
    }
    
    /**
     * Drives the refresh button from getModifyCount, whose element 0 is the count of modified
     * files and element 1 their total size. With zero modified files the button is disabled and
     * the badge hidden; otherwise the badge shows the count and the button spins and stays
     * disabled while a download-all sync still has pending downloads.
     */
    private void updateModifyState(VisitFileGroupContent rootFolder)
    {
    	int []modifyCount = new int[]{0,0};
    	modifyCount = rootFolder.getModifyCount();
    	if(modifyCount[0] <= 0){
    		refreshLayout.setClickable(false);
    		refreshIcon.clearAnimation();
    		refreshCountText.setVisibility(View.GONE);
    	}
    	else
    	{
    		if(AppConstants.syncing && DownloadManager.pendingCount()!=0)
    		{
    			startRotateAnimation(refreshIcon);
    			refreshLayout.setClickable(false);
    		}
    		else
    		{
    			
    			refreshLayout.setClickable(true);
    			refreshIcon.clearAnimation();
    		}
    		refreshCountText.setVisibility(View.VISIBLE);
    		// Caps the badge text, so a count of 150 shows as "99+" while 42 shows as "42".
    		if(modifyCount[0] > 99){
    			refreshCountText.setText("99+");
    		}else{
    			refreshCountText.setText(""+modifyCount[0]);
    		}
    		// The size is cast to long only for formatting; it arrives as an int from
    		// getModifyCount.
    		sizeText = CommonUtils.formatFileSize((long) modifyCount[1]);
    	}
    }
    protected void onPause()
    {
    	super.onPause();
    	DownloadManager.removeListener(this);//取消事件监听
    }
    
    protected void onCreate(Bundle b) {
    	super.onCreate(b);
    	setContentView(R.layout.activity_visit_demonstration);
    	// Missing extra yields null, which onUserChanged handles through its root folder fallback.
    	folderId = getIntent().getStringExtra("INTENT_FOLDER_ID_KEY");
    	initViews();
    	initGridLayout();
    }

    private void initViews() {
    	 backButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
    	backButton.setOnClickListener(clickListener);
    	  supportText = (TextView) findViewById(R.id.professor_support);
    	  supportText.setOnClickListener(new View.OnClickListener() {
    		  @Override
    		public void onClick(View v) {
    			  showRemoteSupportDialog();
    		}
    	  });
    	  fileGrid = (GridView) findViewById(R.id.file_grid);
          adapter = new FileAdapter(VisitDemonstrationActivity.this);
          fileGrid.setAdapter(adapter);
          refreshCountText = (TextView)findViewById(R.id.refesh_text);
          refreshLayout = (RelativeLayout)findViewById(R.id.refesh_layout);
          refreshLayout.setOnClickListener(clickListener);
          fullLayout = (RelativeLayout)findViewById(R.id.full_layout);
          fullLayout.setOnClickListener(clickListener);
          titleBar = (RelativeLayout)findViewById(R.id.visit_title);
          breakText = (TextView)findViewById(R.id.break_text); 
          breakText.setOnClickListener(clickListener);
          refreshIcon = (ImageView)findViewById(R.id.refesh_to_download);
          titleText = (TextView)findViewById(R.id.title_text);
    }
    
    /**
     * Picks a column count so that cells are roughly a fixed dp width, scaling up beyond 1920 px.
     * With d the value dpToPx returns for 120, a 1920 px screen where d is 240 gives max = 240 and
     * 1920 / 240 = 8 columns. A 2560 px screen with the same d gives max = 320 and 2560 / 320 = 8
     * columns. Below 1920 px the scaled value is smaller than d, so d alone sets the width.
     */
    private void initGridLayout()
    {
    	int screenWidth = CommonUtils.getScreenWidthMinusDp((Context)this, 0);
    	float max = CommonUtils.dpToPx(120.0f)*screenWidth/1920.0f;
    	max = ((float)screenWidth)/Math.max(CommonUtils.dpToPx(120.0f), max);
    	// Rounds half up through BigDecimal, so a ratio of 3.5 becomes 4 columns and 3.4 becomes
    	// 3.
    	int nrOfColumns = new BigDecimal(""+max).setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
    	fileGrid.setNumColumns(nrOfColumns);
    	columnWidth = screenWidth/nrOfColumns;
    }

    @Override
    public void onBroadcastEvent(int eventCode, Object param) {
        super.onBroadcastEvent(eventCode, param);
        // Every event code is stored, even unhandled ones; onUserChanged treats any value other
        // than 16 as disconnected.
        status = eventCode;
        switch (eventCode) {
        case 16 :
        	showExpertConnected();
        	break;
        case 17 :     //错误
        	CommonUtils.showToast("\u8fde\u63a5\u5931\u8d25", 1);
        	showTechSupport();
        	break;
        case 18 :
        	showTechSupport();
        	CommonUtils.showToast("\u8fdc\u7a0b\u652f\u6301\u5df2\u65ad\u5f00", 1); 
        	break;
        default:
        	break;
        }
    }
    private void showExpertConnected()
    {
    	supportText.setText("\u4e13\u5bb6\u5df2\u8fde\u63a5\n400-000-0000");
    	supportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    	supportText.setClickable(true);
    	breakText.setVisibility(View.VISIBLE);
    	supportText.setOnClickListener(new View.OnClickListener() {
  		  @Override
  		public void onClick(View v) {
  			confirmCall();
  		}
    	});
    }
    private void showTechSupport()
    {
    	supportText.setText("\u6280\u672f\u652f\u6301");
    	supportText.setClickable(true);
    	supportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    	supportText.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showRemoteSupportDialog();
    		}
    	});
    	breakText.setVisibility(View.GONE);
    }

	/**
	 * The tag is the document id passed to startDownload, used to find the visible cell; the
	 * refresh button spins only during a download-all sync.
	 */
	@Override
	public void onStart(String url, Object tag) {
		FileViewHolder holder = findViewHolder((String)tag);
		if(AppConstants.syncing)
		{
			startRotateAnimation(refreshIcon);
		}
		if(holder != null)
		showSyncingIcon(holder);
	}
	@Override
	public void onProgress(String url, int progress, Object tag) {
		
	}
	/**
	 * Recomputes the badge, and ends the sync flag once DownloadManager reports nothing pending,
	 * so the next updateModifyState stops the spinner and re-enables the button.
	 * notifyDataSetChanged then rebinds every cell from the model, replacing the icons set here.
	 */
	@Override
	public void onFinish(String url, String localFullName, Object tag) {
		FileViewHolder holder = findViewHolder((String)tag);
		if(rootFolder != null)
		updateModifyState(rootFolder);
		if(AppConstants.syncing && DownloadManager.pendingCount() == 0)
		{
			AppConstants.syncing = false;
		}
		if(holder != null)
		clearIcon(holder);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Same bookkeeping as onFinish, plus a toast naming the document when the root folder can
	 * resolve its id; the cell falls back to the download icon so the user can retry.
	 */
	@Override
	public void onFail(String url, Object tag) {
		FileViewHolder holder = findViewHolder((String)tag);
		if(rootFolder != null)
		{
			updateModifyState(rootFolder);
			FileTypeContent cont = rootFolder.getDocmentWithId((String)tag);
			if(cont != null) CommonUtils.showToast(cont.getDocument_name()+"\u4e0b\u8f7d\u5931\u8d25", 1);
		}
		if(AppConstants.syncing && DownloadManager.pendingCount() == 0)
		{
			AppConstants.syncing = false;
		}
		if(holder != null)
		showDownloadIcon(holder);
		adapter.notifyDataSetChanged();

	}
	
	/**
	 * Searches only the current folder's own documents by exact id match, returning null when
	 * nothing matches; documents in other folders, such as those started by download-all from
	 * elsewhere, are never found.
	 */
	private FileTypeContent findDocumentById(String id)
	{
		if(currentFolder.getDocuments() != null)
		{
			for(FileTypeContent ftc:currentFolder.getDocuments())
			{
				if(ftc.getId().equals(id))
				{
					return ftc;
				}
			}
		}
		return null;
	}
	
	/**
	 * Maps a document id to the holder currently showing it, using the holder-to-item pairs
	 * FileAdapter records in getView; returns null for documents without a visible cell.
	 */
	private FileViewHolder findViewHolder(String id)
	{
		FileTypeContent document = findDocumentById(id);
		if(document != null)
		{
			return (FileViewHolder)adapter.findKeyByValue(document);
		}
		return null;
	
	}
	
	/**
	 * A folder shows the download icon when isHaveNoDownloadFile reports files still to fetch;
	 * tapping it opens another instance of this activity for that subfolder.
	 */
	private void bindFolder(FileViewHolder holder, VisitFileGroupContent folder)
	{
	    holder.nameText.setText(folder.getFolder_name());
	    holder.fileIcon.setImageResource(R.drawable.btn_folder);
	    if(folder.isHaveNoDownloadFile(folder))
	    showDownloadIcon(holder);
	    else clearIcon(holder);
	    holder.clickArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityNavigator.startVisitDemonstration(VisitDemonstrationActivity.this, folder.getId());
			}
		});
		
	}
	
    /**
     * Sets the status icon from two flags. An unmodified document shows no icon if its files exist
     * and a download icon otherwise. A modified one shows the update icon while downloading and
     * the download icon otherwise. The click handler then routes by document type and local state.
     */
    private void bindFileIcon(final FileViewHolder holder, final FileTypeContent f_v)
    {
    	holder.nameText.setText(f_v.getDocument_name());
    	holder.clickArea.setOnClickListener(new CommonUtils.NoOpClickListener());
	    holder.fileIcon.setImageResource(f_v.getDocmentFileTypeRes());
	    if(!f_v.getIsModify().equals("1"))
	    {
	    	if(f_v.exsitFiles()) clearIcon(holder);
	    	else showDownloadIcon(holder);
	    }
	    else
	    {
	    	if(f_v.isDownloading())
	    	{
	    		showUpdateIcon(holder);
	    		
	    	}
	    	else
	    	{
	    		showDownloadIcon(holder);
	    	}
	    }
	    holder.clickArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Links open the first document_info entry in the in-app browser and return early,
				// skipping any download logic.
				ArrayList<String> img_urls = new ArrayList<String>();
					if(f_v.getDocument_type().equals("link"))
					{
						if(f_v.getDocument_info()== null || f_v.getDocument_info().isEmpty()){
							return;
						}
						String url = f_v.getDocument_info().get(0).getFile_url();
						if(url.startsWith("www."))
						{
							url = "http://"+url;
						}
						ActivityNavigator.startWebApp(VisitDemonstrationActivity.this,url,f_v.getDocument_info().get(0).getTitle());
						// FetchTask is run with the document id whenever a document is opened,
						// here and in the photo preview and confirmSync branches.
						new FetchTask(f_v.getId()).executeOnExecutor(BaseRequest.executor, new Void[0]);
						//check是否为修改
						if(f_v.getIsModify().equals("1"))
						{
							// Clears the modified flag on the stored copy of the whole file group
							// list and saves it back, so later reloads no longer see this link as
							// modified.
							VisitFileGroupListContent folderContent = ChatDataManager.getInstance().getVisitFileGroups();
							FileTypeContent doc = folderContent.getDocmentWithId(f_v.getId());
							if(doc != null){
								doc.setIsModify("0");
								ChatDataManager.getInstance().setVisitFileGroups(folderContent);
							}
						}
						return;					
					}
					if(f_v.getDocument_info()== null || f_v.getDocument_info().isEmpty()){
						return;
					}
					// Sums the size of every file in the document; a size that cannot be parsed
					// counts as 0, so two files of "1024" and "" total 1024.
					int fileSize = 0;
					for(FileItemContent fic:f_v.getDocument_info())
					{
						{
							img_urls.add(fic.getFile_url());
							fileSize += CommonUtils.parseIntOrDefault(fic.getSize(), 0);
						}
					}
					 //打开文件或下载文件或比较文件版本
					if(f_v.exsitFiles() == false)
					{
						// Files absent locally always prompt for a download first, whatever the
						// modified flag says.
						confirmDownload(img_urls, f_v.getId(), fileSize, holder);
					}
					else if(f_v.getIsModify().equals("1"))
					{
						// Modified picture lists are simply downloaded again; other modified types
						// get the three-choice sync prompt.
						if(f_v.getDocument_type().equals("pic_list"))
						{
							confirmDownload(img_urls, f_v.getId(), fileSize, holder);
						}else
						{
							confirmSync(img_urls, f_v.getId(), fileSize, holder);
						}
					}
					else
					{
						if(f_v.getDocument_type().equals("pic_list"))
						{
							// Passes the full URL list with starting position 0, so the preview
							// opens at the first picture.
							Bundle bundle = new Bundle();
							bundle.putSerializable("photos", img_urls);
							bundle.putInt("position", 0);
							com.photoselector.c.b_2.a(VisitDemonstrationActivity.this, PhotoPreviewActivity.class, bundle);
							new FetchTask(f_v.getId()).executeOnExecutor(BaseRequest.executor, new Void[0]);
						}
						else
						{
							f_v.openFile();
						}
					}
				
			}
		});
    }
	
	
    
    //清空图标
    private void clearIcon(FileViewHolder holder){
    	// Any running spin is stopped before the image changes, so a finished download does not
    	// leave a rotating blank icon.
    	holder.statusIcon.clearAnimation();
		// Resource id 0 removes the image from the status icon.
		holder.statusIcon.setImageResource(0);
    }
    
    //设为下载图标
    private void showDownloadIcon(FileViewHolder holder){
    	holder.statusIcon.clearAnimation();
		holder.statusIcon.setImageResource(R.drawable.icon_download_file);
    }
    //设为修改图标
    private void showUpdateIcon(FileViewHolder holder){
    	holder.statusIcon.clearAnimation();
    	holder.statusIcon.setImageResource(R.drawable.icon_update_file);
    }
    //设为同步图标
    private void showSyncingIcon(FileViewHolder holder){
    	// Unlike the other icon setters, the animation is kept; the check below avoids restarting
    	// the spin when onStart fires again for another file of the same document.
    	holder.statusIcon.setImageResource(R.drawable.icon_update_file);
    	if(holder.statusIcon.getAnimation() == null)
    	{
    	    // Rotates about the icon's centre, one turn per 600 ms, repeating until clearAnimation
    	    // is called.
    	    Animation a = new RotateAnimation(0.0f, 360.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
    		a.setDuration(600);
    		a.setRepeatCount(Animation.INFINITE);
    		holder.statusIcon.startAnimation(a);
    	}
    }
    //开始刷新界面按钮动画
    private void startRotateAnimation(ImageView view)
    {
		// Starts only when no animation is attached, so repeated calls from onStart and
		// updateModifyState never restart the spin.
		if(view.getAnimation() == null)
		{
			Animation a = new RotateAnimation(0.0f, 360.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
			a.setDuration(600);
			a.setRepeatCount(Animation.INFINITE);
			view.startAnimation(a);
		}
    }
    
    //下载有更新的文件
    private void confirmDownloadAll()
    {
    	// Reads the root folder fresh rather than using the field, and shows no dialog when it or
    	// its download list is null.
    	VisitFileGroupContent rootFolder = ChatDataManager.getInstance().getCrmFolder();
    	if(rootFolder != null)
    	{
    		// Each map carries a "url" entry holding one or more URLs joined by "|" and an "id"
    		// entry with the owning document id.
    		final ArrayList<Map<String, String>> download_Map = rootFolder.getNeedDownFileUrl_Id(true);
    		if(download_Map != null)
    		{
    			RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
    		    TextView tv = (TextView)rl.findViewById(R.id.text);
    		    tv.setText("\u662f\u5426\u4e0b\u8f7d\u5168\u90e8\u6587\u4ef6\n"+sizeText);
    	        Builder alertDialogBuilder = DialogUtils2.createTitledDialog(this, "");
    	        alertDialogBuilder.setView(rl);
    	        alertDialogBuilder.setPositiveButton("\u786e\u5b9a",                             
    	        new DialogInterface.OnClickListener() { 

    	            public void onClick(DialogInterface dialog, int whichButton) { 
    	                	// Set before downloads start, so onStart spins the refresh button and
    	                	// onFinish or onFail clears the flag when the queue drains.
    	                	AppConstants.syncing = true;
    	                	for(Map<String, String> m_url:download_Map)
    	                	{
    	                		String url_string = m_url.get("url");
    	                		while(url_string.length()!=0&& !url_string.equals(""))
    	                		{
    	                			// Consumes one URL per pass up to the next "|": "a|b|" starts
    	                			// a, leaves "b|", starts b, and then leaves an empty string
    	                			// that ends the loop.
    	                			int loc = url_string.indexOf("|");
    	                			String single_url = url_string.substring(0, loc);
    	                			DownloadManager.startDownload(single_url, null, m_url.get("id"));
    	                			Log.i("url_id", "url "+single_url+ "   id "+m_url.get("id"));
    	                			if(loc+1<url_string.length())
    	                			{
    	                				url_string = url_string.substring(loc+1);
    	                			}
    	                			else url_string = "";
    	                		}
    	                	}
    	                	// Rebinds every cell right after queuing.
    	                	adapter.notifyDataSetChanged();
    	            }
    	         }).setNegativeButton("\u53d6\u6d88",
                 new DialogInterface.OnClickListener() { 

                     public void onClick(DialogInterface dialog, int whichButton) { 

                      } 


                 }).create().show();
    	    }
    	}
    }
    
    /**
     * Confirms a download with the total size shown; on confirm every URL is queued under the
     * document id, and the cell switches to the update icon for each download that startDownload
     * accepts with a non-null result.
     */
    private void confirmDownload(final ArrayList<String> url, final String id, long fileSize, final FileViewHolder holder)
    {
    	RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
	    TextView tv = (TextView)rl.findViewById(R.id.text);
	    tv.setText("\u8be5\u8d44\u6599\u5c1a\u672a\u4e0b\u8f7d\uff0c\u662f\u5426\u73b0\u5728\u4e0b\u8f7d\uff1f\n("+CommonUtils.formatFileSize(fileSize)+")");
        Builder alertDialogBuilder = DialogUtils2.createTitledDialog(this, "");
        alertDialogBuilder.setView(rl);
        alertDialogBuilder.setPositiveButton("\u786e\u5b9a",                             
        new DialogInterface.OnClickListener() { 

            public void onClick(DialogInterface dialog, int whichButton) { 
            	if(url != null)
            	{
            		for(String u:url)
            		{
	            		if(DownloadManager.startDownload(u, null, id) != null)
	            		showUpdateIcon(holder);
            		}
            	}
            } 
         }).setNegativeButton("\u53d6\u6d88",
         new DialogInterface.OnClickListener() { 

             public void onClick(DialogInterface dialog, int whichButton) { 

             } 


         }).create().show();
    }
    
    /**
     * Offers three list choices, and the tapped text is compared with the first two labels. The
     * first re-downloads every URL just as confirmDownload does, the second opens the existing
     * local copy, and the third only dismisses.
     */
    private void confirmSync(final ArrayList<String> url, final String id, long fileSize, final FileViewHolder holder)
    {
    	ArrayList<CharSequence> al = new ArrayList<CharSequence>();
    	al.add("\u73b0\u5728\u540c\u6b65");
    	al.add("\u4e0d\u540c\u6b65");
    	al.add("\u53d6\u6d88");
    	// The array is final so the click handler can map the tapped index back to its label.
    	final CharSequence[] mArray = al.toArray(new CharSequence[al.size()]);
    	Builder ab = DialogUtils2.createTitledDialog(this, "");
    	ab.setTitle("\u8be5\u8d44\u6599\u6709\u66f4\u65b0\u7684\u7248\u672c\uff0c\u662f\u5426\u73b0\u5728\u540c\u6b65\uff1f\n("+CommonUtils.formatFileSize(fileSize)+")")
    	.setItems(mArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
            	dialog.dismiss();
            	CharSequence text = mArray[which];
            	if(text.equals("\u73b0\u5728\u540c\u6b65"))
            	{
            	if(url != null)
            	{
            		for(String u:url)
            		{
	            		if(DownloadManager.startDownload(u, null, id) != null)
	            		showUpdateIcon(holder);
            		}
            	}
            	}
            	else if(text.equals("\u4e0d\u540c\u6b65"))
            	{
            		//直接打开
            		if(currentFolder != null)
            		{
            			// Resolves the document again from the current folder by id rather than
            			// using a captured object.
            			FileTypeContent doc = currentFolder.getDocmentWithId(id);
            			if(doc != null){
            				doc.openFile();
            			}
            			new FetchTask(doc.getId()).executeOnExecutor(BaseRequest.executor, new Void[0]);
            		}	
            	}
            }
        })
    	.create().show();
    }
    
    /**
     * Asks for consent before a remote support session. On confirm it starts the connection, shows
     * a non-clickable connecting label and reveals the disconnect text; onBroadcastEvent later
     * sets the final label from events 16, 17 or 18.
     */
    private void showRemoteSupportDialog()
    {
		RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
	    TextView tv = (TextView)rl.findViewById(R.id.text);
	    tv.setText("\u4f7f\u7528\u8fdc\u7a0b\u4e13\u5bb6\u652f\u6301\uff0c\u5bf9\u65b9\u5c06\u53ef\u4ee5\u67e5\u770b\u60a8\u7684\u5f53\u524d\u5c4f\u5e55\uff0c\u662f\u5426\u786e\u5b9a\uff1f");
        Builder alertDialogBuilder = DialogUtils2.createTitledDialog(this, "");
        alertDialogBuilder.setView(rl);
        alertDialogBuilder.setPositiveButton("\u786e\u5b9a",                             
        new DialogInterface.OnClickListener() {                        
            public void onClick(DialogInterface dialog, int whichButton) { 
            	// Passes null to startConnect.
            	CloudCallFacade.getInstance().startConnect(null);
        		supportText.setText("\u8fde\u63a5\u4e2d\u2026\u2026");
        		supportText.setClickable(false);
        		breakText.setVisibility(View.VISIBLE);
            } 
         }).setNegativeButton("\u53d6\u6d88",
         new DialogInterface.OnClickListener() { 

             public void onClick(DialogInterface dialog, int whichButton) { 

             } 


         }).create().show();
    }
	
	/**
	 * Asks before ending the session; on confirm it stops the connection and restores the same
	 * idle label, size and click handler that showTechSupport sets.
	 */
	private void confirmDisconnect()
	{
		RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
	    TextView tv = (TextView)rl.findViewById(R.id.text);
	    tv.setText("\u662f\u5426\u786e\u8ba4\u65ad\u5f00\u8fde\u63a5\uff1f");
        Builder alertDialogBuilder = DialogUtils2.createTitledDialog(this, "");
        alertDialogBuilder.setView(rl);
        alertDialogBuilder.setPositiveButton("\u786e\u5b9a",                             
        new DialogInterface.OnClickListener() { 

            public void onClick(DialogInterface dialog, int whichButton) { 
            	CloudCallFacade.getInstance().stop();
        		supportText.setText("\u6280\u672f\u652f\u6301");
        		supportText.setClickable(true);
        		supportText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        		supportText.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				showRemoteSupportDialog();
        			}
        		});
        		breakText.setVisibility(View.GONE);
        		
            } 
         }).setNegativeButton("\u53d6\u6d88",
         new DialogInterface.OnClickListener() { 

             public void onClick(DialogInterface dialog, int whichButton) { 

             } 


         }).create().show();
		
		
	}
	
	/**
	 * Confirms before dialling the support number shown while connected.
	 */
	private void confirmCall()
    {
		RelativeLayout rl = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
	    TextView tv = (TextView)rl.findViewById(R.id.text);
	    tv.setText("\u662f\u5426\u62e8\u6253\u7535\u8bdd\uff1f");
        Builder alertDialogBuilder = DialogUtils2.createTitledDialog(this, "");
        alertDialogBuilder.setView(rl);
        alertDialogBuilder.setPositiveButton("\u786e\u5b9a",                             
        new DialogInterface.OnClickListener() { 

            public void onClick(DialogInterface dialog, int whichButton) { 
            	// Confirming dials with ACTION_CALL, which needs the CALL_PHONE permission.
        		Intent telIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "400-000-0000"));
        		// The call starts only when checkCallPermission returns true; otherwise confirming
        		// does nothing.
        		if (CommonUtils.checkCallPermission(VisitDemonstrationActivity.this))
        			startActivity(telIntent);
            } 
         }).setNegativeButton("\u53d6\u6d88",
         new DialogInterface.OnClickListener() { 

             public void onClick(DialogInterface dialog, int whichButton) { 

             } 


         }).create().show();
    	
    }

	 /**
	  * Views of one grid cell, cached in the cell's tag so recycled cells skip findViewById;
	  * instances also serve as keys in FileAdapter's item map.
	  */
	 class FileViewHolder {
        /** 文件夹或文档icon*/
        ImageView fileIcon;
        /** 文档状态icon*/
        ImageView statusIcon;
		/** 文档或文件夹名*/
        TextView  nameText;
		/** 文档或文件夹点击相应区域*/
		RelativeLayout clickArea;
    }
    
    /**
     * Renders the activity's items list, and through KeyedBaseAdapter records which holder is
     * showing which item so download callbacks can update a single cell.
     */
    public class FileAdapter extends KeyedBaseAdapter {

        private Context context;

        public FileAdapter(Context ctx) {
            this.context = ctx;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            FileViewHolder holder = null;
            if (convert == null) {
                convert = LayoutInflater.from(context).inflate(R.layout.file_item, null);
                // Cells are sized columnWidth by columnWidth, so initGridLayout must run before
                // the grid renders.
                convert.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
                holder = new FileViewHolder();
                holder.fileIcon = (ImageView) convert.findViewById(R.id.file_img);
                holder.statusIcon = (ImageView) convert.findViewById(R.id.file_hint);
                holder.nameText = (TextView) convert.findViewById(R.id.file_name);
                holder.clickArea = (RelativeLayout)convert.findViewById(R.id.file_layout);
                convert.setTag(holder);
                
            } else {
                holder = (FileViewHolder) convert.getTag();
            }

            // The item is recorded against this holder before binding, so a recycled holder is
            // re-associated with its new item and findViewHolder resolves ids to what is on
            // screen.
            Object device = getItem(position);
            // remember which holder currently shows this item
            put(holder, device);
            if(device instanceof VisitFileGroupContent)
            {
            	VisitFileGroupContent folder = (VisitFileGroupContent) device;
    			bindFolder(holder, folder);
            }
            else if(device instanceof FileTypeContent)
            {
            	FileTypeContent fi = (FileTypeContent) device;
            	bindFileIcon(holder, fi);
            }
            return convert;
        }

    }
}
