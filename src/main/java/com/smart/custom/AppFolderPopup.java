/*
 * Shows an app folder as a full-screen overlay added to the decor view of the activity, or of its
 * parent when it has one, with the folder's apps in a draggable paged grid of three columns and a
 * point indicator that counts pages of nine. show binds a folder and installs every grid listener:
 * tapping an app opens it and hides the overlay, dragging an item reveals its delete button, and
 * moving an item reorders the folder's list. The folder, the adapter and selectedPosition are
 * shared by these handlers, and every edit is reported through FolderListener. show must run
 * before hide, resetSelection or a rename, because the adapter and folder are set only there.
 */
package com.smart.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.ApplicationConfigContent;
import com.smart.service.ChatDataManager;

import java.util.List;

public class AppFolderPopup
{
    public static final String TAG = AppFolderPopup.class.getName();
    private GroupsBaseActivity activity = null;
    /**
     * Window decor view that receives the overlay; chosen in the constructor before initViews adds
     * the overlay to it.
     */
    private ViewGroup decorParent = null;
    private View rootView = null;
    private Drawable savedBackground;
    /**
     * Side length in pixels of one grid cell, computed in initViews and used both for the grid's
     * size and for each cell's height.
     */
    private int cellSize;
    private int statusBarHeight = 0;
    /**
     * Folder currently shown; replaced on each show and edited in place by removal, reordering and
     * renaming.
     */
    private ApplicationConfigContent.ApplicationConfigItem folder = null;
    private DraggableGridViewPager gridPager;
    private IndicatePointView pointIndicator;
    private TextView titleView;
    private LinearLayout gridRoot;
    /**
     * Position whose delete button stays visible, or -1 for none; set when a drag ends at its
     * start position and cleared by resetSelection.
     */
    private int selectedPosition = -1;
    private FolderAppAdapter adapter = null;
    /**
     * May be null; every call site checks it before use.
     */
    private FolderListener listener;
    
    public AppFolderPopup(GroupsBaseActivity activity, FolderListener listener)
    {
        this.activity = activity;
        this.listener = listener;
        // An activity hosted inside another has a parent, and the overlay then goes on the
        // parent's decor view so it is drawn over the parent's window.
        if (this.activity.getParent() != null)
        {
            decorParent = (ViewGroup) this.activity.getParent().getWindow().getDecorView();
        }
        else
        {
            decorParent = (ViewGroup) activity.getWindow().getDecorView();
        }
        initViews();
    }
    
    /**
     * Runs when a cell's delete button is tapped: removes the app from the open folder, hands the
     * shortened list to the adapter, clears the selection and recounts the pages before the
     * listener is told.
     */
    private void removeApp(ApplicationConfigContent.ApplicationConfigItem application)
    {
        folder.getFolder_apps().remove(application);    
        adapter.b(folder.getFolder_apps());
        resetSelection();        
                
        // Page count is the ceiling of apps over nine: 10 apps give 1 + 1 = 2 pages, 9 give 1, and
        // an empty folder gives 0.
        int count = folder.getFolder_apps().size() / 9;        
        count += ((folder.getFolder_apps().size() % 9) == 0) ? 0 : 1;    
        
        pointIndicator.setPointCount(count);
         
        if (listener != null)
        listener.onAppRemoved(folder, application);
    }        
    
    // Reads the internal status bar height dimension via reflection
    private int getStatusBarHeight()
    {
        int height = 0;
        try
        {
            Class<?> statusBarClass = Class.forName("com.android.internal.R$dimen");
            Object statusBarObj = statusBarClass.newInstance();
            
            // The field holds a resource id, which the next line turns into a pixel size.
            int statusBarTop = Integer.parseInt(statusBarClass.getField("status_bar_height").get(statusBarObj).toString());
            height = activity.getResources().getDimensionPixelSize(statusBarTop);
            
        } 
        catch (Exception e)
        {
            // Any reflection failure is printed and 0 is returned, so the overlay then gets no top
            // padding.
            e.printStackTrace();
        }
        
        return height;
    }
    
    /**
     * Clears the selection and returns true only when a delete button is showing and the touch
     * lies outside it; raw screen coordinates match the on-screen rectangle. With nothing selected
     * the rectangle has zero width, so the method returns false without touching the adapter.
     */
    public boolean dismissIfTouchOutside(MotionEvent event)
    {
        
        Rect rect = getDeleteButtonRect();
        
        if ((rect.width() != 0) && (!rect.contains((int) event.getRawX(), (int) event.getRawY())))
        {
            resetSelection();
            return true;
        }
        else
        {
            return false;
        }                
    }
    
    /**
     * Screen rectangle of the selected cell's delete button, or an empty rectangle when nothing is
     * selected or the pager has no view for that position.
     */
    public Rect getDeleteButtonRect()
    {
        if (selectedPosition != -1)
        {
            View selectedView = gridPager.getItemView(selectedPosition);
            if (selectedView != null)
            {
                RelativeLayout deleteBtn = (RelativeLayout) selectedView.findViewById(R.id.item_delete_btn);
                
                int[] leftTop = new int[2];
                deleteBtn.getLocationOnScreen(leftTop);
                
                int left = leftTop[0];
                int top = leftTop[1];
                int right = leftTop[0] + deleteBtn.getWidth();
                int bottom = leftTop[1] + deleteBtn.getHeight();
                
                return new Rect(left, top, right, bottom);
            }
        }
        return new Rect(0, 0, 0, 0);
    }
    
    private void initViews()
    {
        // Read first because it becomes the overlay's top padding; the overlay fills the decor
        // view, so the padding makes its content start below that height.
        statusBarHeight = getStatusBarHeight();
        rootView = activity.getLayoutInflater().inflate(R.layout.view_application_folder, null);
        titleView = (TextView)rootView.findViewById(R.id.folder_name);
        titleView.setOnClickListener(new View.OnClickListener()
        {            
            @Override
            public void onClick(View v)
            { 
                showRenameDialog(); 
            }
        });
        rootView.setPadding(0, statusBarHeight, 0, 0);        
        // Taps that reach the overlay background close the folder.
        rootView.setOnClickListener(new View.OnClickListener()
        {
          
            @Override
            public void onClick(View v)
            {
                hide();                
            }
        });
        
        
        gridRoot = (LinearLayout)rootView.findViewById(R.id.application_grid_root);
        pointIndicator = (IndicatePointView)rootView.findViewById(R.id.indicate_point_view);
        
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The overlay is attached once and kept GONE; show and hide only change its visibility and
        // alpha afterwards.
        decorParent.addView(rootView, rootParams);       
        gridPager = (DraggableGridViewPager)rootView.findViewById(R.id.application_grid_view);
        rootView.setVisibility(View.GONE);        
        
        // A third of the width from getScreenWidthMinusDp(activity, 40), truncated: 1000 px gives
        // 333, making the grid 999 by 999 pixels.
        cellSize = (int) (CommonUtils.getScreenWidthMinusDp(activity, 40) / 3.0f);  
        
        LinearLayout.LayoutParams gridParams = (LinearLayout.LayoutParams) gridPager.getLayoutParams();                
        gridParams.width = cellSize * 3;        
        gridParams.height = cellSize * 3;        
        gridPager.setLayoutParams(gridParams);
    }    
        
    /**
     * Opens a text-entry dialog prefilled with the folder name and the cursor at its end.
     * Confirming with a name that is empty after trimming shows a toast and changes nothing;
     * otherwise the folder object, the title view and the listener all receive the trimmed name.
     */
    private void showRenameDialog()
    {
        AlertDialog.Builder dialogBuilder = DialogUtils2.createTitledDialog(activity, "修改文件夹名称");
        View dialogView = DialogUtils2.createTextEntryView(activity);
        dialogBuilder.setView(dialogView);
           
        
        final EditText editText = (EditText)dialogView.findViewById(R.id.dialog_edit);
        editText.setText(folder.getName());
        editText.setSelection(folder.getName().length());        
        
        dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newFolderName = editText.getText().toString().trim();
                if ("".equals(newFolderName))
                {
                    CommonUtils.showToast("请输入文件夹名称", 10);
                }
                else
                {
                    CommonUtils.hideKeyboard(activity, editText);
                    folder.setName(newFolderName);
                    titleView.setText(newFolderName);
                    if (listener != null) listener.onFolderRenamed(newFolderName);
                }
            }
        });
        dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {                
                CommonUtils.hideKeyboard(activity, editText);
            }
        });
        dialogBuilder.show();
        // The keyboard is requested only after the dialog has been shown, for its edit field.
        CommonUtils.showKeyboardDelayed(activity, editText);
    }
    
    /**
     * Makes the overlay visible with a 100 ms fade from 0.3 to full alpha, then binds the folder.
     * A new adapter over the folder's own app list is built on every call and all grid listeners
     * are replaced, so each show fully rebinds the popup.
     */
    public void show(ApplicationConfigContent.ApplicationConfigItem folder, boolean showRenameDialog)
    {
        rootView.setVisibility(View.VISIBLE);                        

        com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
        com.nineoldandroids.animation.Animator fadeIn = com.nineoldandroids.animation.ObjectAnimator.ofFloat(rootView, "alpha", new float[]{0.3f, 1.0f});           
        animatorSet.playTogether(new com.nineoldandroids.animation.Animator[]{fadeIn});
        animatorSet.setDuration(100L);
        animatorSet.start();
        
        this.folder = folder;  
        titleView.setText(this.folder.getName());

        adapter = new FolderAppAdapter(activity.getApplicationContext(), this.folder.getFolder_apps(), 3);        
        
        // Same ceiling-of-nine count as removeApp; the indicator restarts on the first page.
        int count = folder.getFolder_apps().size() / 9;        
        count += (folder.getFolder_apps().size() % 9 == 0) ? 0 : 1;        
        pointIndicator.setPointCount(count);   
        pointIndicator.setCurrentPoint(0);
                
        gridPager.setAdapter(adapter);  
        gridPager.setOnPageChangeListener(new DraggableGridViewPager.OnPageChangeListener() { 
                    @Override
                    public void onPageSelected(int page)
                    { 
                        pointIndicator.setCurrentPoint(page);
                    }
                    
                    @Override
                    public void onPageScrolled(int page, float offset, int offsetPixels)
                    {                        
                    }
                    
                    @Override
                    public void onPageScrollStateChanged(int state)
                    {                        
                    }
                              
        });

        gridPager.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {   
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {                
                // Item tap highlights the cell and opens the app unless it is a folder; 500 ms
                // later the highlight is cleared and the overlay hidden, so folder entries only
                // highlight and close.
                final FolderAppAdapter.AppViewHolder holder = (FolderAppAdapter.AppViewHolder)view.getTag();                               
                holder.root.setBackgroundColor(0xffe4e6eb);
                
                ApplicationConfigContent.ApplicationConfigItem application = (ApplicationConfigContent.ApplicationConfigItem)adapter.getItem(position);   
                if (!application.isFolder())
                {
                    ChatDataManager.getInstance().openApplication(activity, application);
                }
                
                view.postDelayed(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        // 0xffffff has zero alpha, so the cell becomes transparent, the same value
                        // bind sets.
                        holder.root.setBackgroundColor(0xffffff);
                        hide();
                    }
                }, 500);
            }
        });            
        
        gridPager.setOnDragListener(new DraggableGridViewPager.OnDragListener() {
            
            @Override
            public void onDragStart(int position, View view)
            {
                // Drag start shows the delete button and hides the unread badge, storing the
                // badge's previous visibility as an Integer tag on it.
                FolderAppAdapter.AppViewHolder holder = (FolderAppAdapter.AppViewHolder) view.getTag();

                savedBackground = holder.root.getBackground();
                
                holder.deleteBtn.setVisibility(View.VISIBLE);     
                
                holder.notificationBadge.setTag(new Integer(holder.notificationBadge.getVisibility()));
                holder.notificationBadge.setVisibility(View.INVISIBLE);
            }
        });
        
        gridPager.setOnRearrangeListener(new DraggableGridViewPager.OnRearrangeListener() {
            
            @Override
            public void onRearrange(int beforeIndex, int afterIndex)
            {
                // A drag that ends where it began counts as a selection: the position keeps its
                // delete button, which getView and getDeleteButtonRect rely on.
                if (beforeIndex == afterIndex)
                {
                    selectedPosition = beforeIndex;
                }
                else
                {
                    Log.i(TAG, "OnRearrangeListener.onRearrange from=" + beforeIndex + ", to=" + afterIndex); 
                    // 拖拉位置有变化
                    org.askerov.dynamicgrid.d.a(adapter.d(), beforeIndex, afterIndex);
                    // Copies the adapter's new order back into the folder before the listener
                    // runs, so onFolderChanged sees the rearranged list.
                    syncFolderApps();
                    resetSelection();
                        
                    if (listener != null)
                    listener.onFolderChanged(AppFolderPopup.this.folder);
                }
            }
        });
        
        // Opened last, after the folder and title are bound, since the dialog reads the folder's
        // name.
        if (showRenameDialog)
        {
            showRenameDialog();
        }
        
        
        
    }
    
    /**
     * Rebuilds the folder's app list from the adapter's items in adapter order; must run after the
     * adapter has been reordered.
     */
    private void syncFolderApps()
    {
        folder.getFolder_apps().clear();
        
        for (int i = 0; i < adapter.getCount(); i++)
        {
            ApplicationConfigContent.ApplicationConfigItem item = (ApplicationConfigContent.ApplicationConfigItem)adapter.getItem(i);
            folder.getFolder_apps().add(item);
        }        
    }
    
    /**
     * Clears the selection, fades from full to 0.3 alpha over 100 ms and sets GONE only when the
     * fade ends; the next show starts from 0.3 again.
     */
    public void hide()
    {
        resetSelection();
        
        com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
        com.nineoldandroids.animation.Animator fadeOut = com.nineoldandroids.animation.ObjectAnimator.ofFloat(rootView, "alpha", new float[]{1.0f, 0.3f});         
        animatorSet.playTogether(new com.nineoldandroids.animation.Animator[]{fadeOut});
        animatorSet.setDuration(100L);        
        animatorSet.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
        {
            
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator)
            {
                
            }
            
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
            {
                rootView.setVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator)
            {                
            }
            
            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator)
            {                
            }
        });
        animatorSet.start();
    }
    
    /**
     * Still true during the hide fade, because visibility changes only when it ends.
     */
    public boolean isShowing()
    {
        return rootView.getVisibility() == View.VISIBLE;
    }
    
    private int getUnreadCount()
    {
        int result = 0;
        com.melletix.k9.Preferences mailManager = com.melletix.k9.Preferences.getPreferences(this.activity);
        if (mailManager != null)
        if(mailManager.getDefaultAccount()!=null)
        {
            try
            {
                Account account = mailManager.getDefaultAccount();
                result = account.getLocalStore().getFolder(account.getInboxFolderName()).getUnreadMessageCount();
            } catch (MessagingException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Resets to no selection and redraws the grid so getView hides every delete button; needs the
     * adapter created by show.
     */
    public void resetSelection()
    {
        selectedPosition = -1;
        adapter.notifyDataSetChanged();
    }
    
    
    class FolderAppAdapter extends org.askerov.dynamicgrid.b_2
    {
        
        public FolderAppAdapter(Context context, List<?> items, int colums)
        {
            super(context, items, colums);            
        }
                
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
           AppViewHolder holder = null;
           if (convertView == null)
           {
              // New cells get a holder stored as the view tag; recycled cells reuse it, and the
              // click and drag handlers read that same tag.
              convertView = LayoutInflater.from(e()).inflate(R.layout.item_folder_app_grid, null);
              holder = new AppViewHolder(convertView);
              convertView.setTag(holder);
           }
           else
           {
              holder = (AppViewHolder) convertView.getTag();
           }
           
           final ApplicationConfigContent.ApplicationConfigItem item = (ApplicationConfigContent.ApplicationConfigItem) getItem(position);            
           holder.bind(item);    
           
           // bind has already set the badge; the selected cell then overrides it with the delete
           // button shown and the badge hidden.
           if (position == selectedPosition)
           {
               holder.deleteBtn.setVisibility(View.VISIBLE);               
               holder.notificationBadge.setVisibility(View.INVISIBLE);
           }
           else
           {
               holder.deleteBtn.setVisibility(View.INVISIBLE);  
           }
                     
           return convertView;
        }
        
        public class AppViewHolder
        {
            private ImageView icon;          
            private TextView title;
            private RelativeLayout root;
            private RelativeLayout deleteBtn;
            private TextView notificationBadge;
            
            /**
             * Each cell root is sized to cellSize in height, so three rows fill the grid's 3 ×
             * cellSize height.
             */
            private AppViewHolder(View protoTypeView)
            {
                this.title = (TextView) protoTypeView.findViewById(R.id.item_title);
                this.icon = (ImageView) protoTypeView.findViewById(R.id.item_img);
                this.root = (RelativeLayout) protoTypeView.findViewById(R.id.item_root);
                this.deleteBtn = (RelativeLayout)protoTypeView.findViewById(R.id.item_delete_btn);
                this.notificationBadge = (TextView)protoTypeView.findViewById(R.id.notification_count);
                
                RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
                rootParams.height =  cellSize;         
                root.setLayoutParams(rootParams);                
            }
            
            /**
             * Rebinds a cell to an item; the delete listener is reinstalled each time so a
             * recycled cell removes the item it now shows.
             */
            void bind(final ApplicationConfigContent.ApplicationConfigItem application)
            {               
                String currentTheme = UserSession.getThemeName();
                AppConstants.ThemeStyle themeStyle = AppConstants.getThemeStyle(currentTheme); 
                
                deleteBtn.setOnClickListener(new View.OnClickListener()
                {                        
                    @Override
                    public void onClick(View v)
                    {
                        removeApp(application);
                    }
                });
                
                root.setBackgroundColor(0xffffff);
                title.setText(application.getName());
                
                // Folders use the folder drawable; apps with an empty icon URL get a tab icon
                // chosen by name; others load the URL through ImageLoader with the empty-avatar
                // bitmap as default.
                if (application.isFolder())
                {                       
                    icon.setImageResource(R.drawable.folder);                        
                }
                else
                {
                    if (application.getIcon_url().equals(""))
                    {
                        icon.setImageResource(AppConstants.getTabIcon(application.getName()));
                    }
                    else
                    {
                        ImageLoader.getInstance().displayImage(application.getIcon_url(), icon, DefaultBitmaps.getAvatarNull(), activity.resourceHolder);
                    }
                }      
                int unreadCount = application.getAppUnReadCount();
                // The badge caps at 99+: 150 shows "99+", 7 shows "7", and zero or negative counts
                // hide it.
                if (unreadCount > 0)
                {
                    notificationBadge.setVisibility(View.VISIBLE);
                    if (unreadCount > 99)
                    {
                        notificationBadge.setText("99+");
                    }
                    else
                    {
                        notificationBadge.setText(unreadCount + "");
                    }
                }
                else
                {
                    notificationBadge.setVisibility(View.INVISIBLE);
                }
            }
        }    
    }  
   
    
    /**
     * Callbacks for edits made in the popup: onFolderChanged after a reorder, onAppRemoved after a
     * delete, onFolderRenamed after a confirmed rename. Each runs after the folder object has
     * already been updated.
     */
    public interface FolderListener
    {
        public void onFolderChanged(ApplicationConfigContent.ApplicationConfigItem folder);
        public void onAppRemoved(ApplicationConfigContent.ApplicationConfigItem folder, ApplicationConfigContent.ApplicationConfigItem removedApp);
        public void onFolderRenamed(String folderName);
    }
}
