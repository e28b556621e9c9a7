/*
 * Lays out a list of app icons as absolutely positioned square cells, three per row, inside the
 * root layout, and sizes that root to fit. bindData supplies the list and level, and
 * setCoverButton supplies the object that builds each icon view; both must be set before the view
 * is created when the list is non-empty, because bindViews runs layoutApps at once. A tap on the
 * fragment root closes the cover button. Icons are animated in only on the first layout pass.
 */
package com.smart.custom;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.fragment.BaseFragment;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ApplicationConfigContent;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverFragment extends BaseFragment
{

    private LayoutInflater inflater = null;

    private static final int COLUMNS = 3;

    private SmartCoverNewButton coverButton;
    
    private RelativeLayout rootLayout;
    
    /**
     * Row count used by layoutApps: the ceiling of apps over three, or 3 when level is above 0.
     */
    private int pageCount = 0;

    private List<ApplicationConfigContent.ApplicationConfigItem> apps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();

    private boolean animated = false;
    
    private RelativeLayout fragmentRoot;
    
    private int level = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        View _view = this.inflater.inflate(R.layout.fragment_smart_cover_new_button, container, false);
        bindViews(_view);
        return _view;
    }

    private void bindViews(View v)
    {
        rootLayout = (RelativeLayout) v.findViewById(R.id.smart_cover_new_btn_root);
        fragmentRoot = (RelativeLayout) v.findViewById(R.id.smart_cover_new_btn_fragment_root);
        fragmentRoot.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if (coverButton != null) 
                {
                   coverButton.setOpen(false);
                }
            }
        });
        
        layoutApps();
    }

    @Override
    public void bindData(GroupsBaseActivity _activity, Object params, int level, TabFragmentAdapter adapter)
    {
        super.bindFragment(_activity, level, adapter);
        // params must be a List of items; it replaces the default empty list and is read by the
        // next layoutApps.
        this.apps = (List<ApplicationConfigContent.ApplicationConfigItem>) params;      
        this.level = level;
    }       
           
    /**
     * Sets the cover button.
     *
     * @param coverButton the new cover button
     */
    public void setCoverButton(SmartCoverNewButton coverButton)
    {        
        this.coverButton = coverButton;
    }
    
    @Override
    public void setEditMode(boolean isEdit){    
    }
    
    /**
     * Gets the root layout.
     *
     * @return the root layout
     */
    public RelativeLayout getRootLayout()
    {
        return rootLayout;
    }
    
    /**
     * Layout apps.
     */
    public void layoutApps()
    {
        rootLayout.removeAllViews();
        
        // Rows are the ceiling of apps over three: 7 apps give 3 rows, 6 give 2.
        if(apps.size() % 3 == 0){
            pageCount = apps.size() / 3;
        }else{
            pageCount = apps.size() / 3 + 1;
        }      
        
        if (level > 0)
        {
            pageCount = 3;
        }
        
        int width = CommonUtils.getScreenWidthMinusDp(hostActivity, 0) / 3;
              
        rootLayout.removeAllViews();
        
        int statusHeight = CommonUtils.dpToPx(60.0f);            
        
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        // Above six apps the third row's top is one cell plus 60 dp, so the height is two cells
        // plus 60 dp; with a 360 px cell and 7 apps that is 720 px plus 60 dp.
        if (apps.size() > 6)
        {
            rootParams.height = (pageCount -1) * width + statusHeight;
        }
        else
        {  
            rootParams.height = pageCount * width;
        }
        Log.v("rootParams.height", rootParams.height + "");
        rootLayout.setLayoutParams(rootParams);
        
        // The root height plus 50 dp is passed to SmartCoverNewButton through its static setter.
        int viewPagerHeight = rootParams.height + CommonUtils.dpToPx(50.0f);
        SmartCoverNewButton.setViewPagerHeight(viewPagerHeight);
        
      
        for (int i = 0; i < pageCount; i++)
        {            
            // The last row takes whatever remains; the j bound against apps.size() also stops rows
            // that level forces past the end of the list, where total can be zero or negative.
            int total = (i == pageCount - 1) ? apps.size() - i * 3 : 3;
            for (int j = 0; j < total && i * 3 + j < apps.size(); j++)
            {
                ApplicationConfigContent.ApplicationConfigItem sc = apps.get(i * 3 + j);
                final RelativeLayout menuProtoView = this.coverButton.buildIconView(sc);
                
                RelativeLayout.LayoutParams protoViewParms = new RelativeLayout.LayoutParams(width, width);
                protoViewParms.leftMargin =  width * j;
                protoViewParms.topMargin =  width * i;
                // A lone third-row item gets the middle column. With more than 5 apps they sit one
                // row plus 60dp down instead of two rows down.
                if (i == 2)
                {
                    protoViewParms.leftMargin =  total == 1 ? width : width * j;                
                    if (apps.size() > 5)
                    {
                    protoViewParms.topMargin =  (i -1) * width  + statusHeight;
                    }
                }
                menuProtoView.setLayoutParams(protoViewParms);
                
                // 布局已生成则此处不需要再设置动画
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (!animated))
                {
                    // The second argument grows by 60 per item index, 60 for index 0 and 300 for
                    // index 4, giving each icon its own value; the last is the distance from the
                    // icon's top to the root's bottom.
                    Animation animation = SmartCoverNewButton.CoverAnimations.createEnterAnimation(hostActivity, (i * 3 + j) * 60 + 60, protoViewParms.leftMargin, rootParams.height - protoViewParms.topMargin);
                    menuProtoView.setAnimation(animation);
                }        
                
                rootLayout.addView(menuProtoView);
            }
        }
        
        // Set after the loop so every icon of the first pass is animated and later passes are not.
        animated = true;
    }
    
}
