/*
 * Covers the current activity's window with a full-screen view that blocks the screen below and
 * offers one action, chosen by the user's role and the CRM module state. The constructor picks the
 * window to cover, and show() builds the view, wires its buttons and attaches it. Each show() call
 * inflates and adds a new view, and nothing here removes it. Leaving happens by finishing the
 * activity. The static showManagerList also backs the button for users who cannot act themselves.
 */
package com.smart.base;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.UserProfile;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

public class CrmDisableOverlay {

	private GroupsBaseActivity activity=null;
	
	private ViewGroup decorView=null;
	
	private View overlayView=null;
	
	private int statusBarHeight=0;
	
	public CrmDisableOverlay(GroupsBaseActivity activity)
	{
		this.activity=activity;
		
		// An activity embedded in a parent activity has only part of the screen, so the overlay
		// goes on the parent's decor view to cover the whole window.
		if(activity.getParent()!=null){
			decorView=(ViewGroup) this.activity.getParent().getWindow()
	    			.getDecorView();
		}
		else
		{
			decorView=(ViewGroup) activity.getWindow()
	    			.getDecorView();
		}
	}

	/**
	 * Reads the platform's internal status bar dimension through reflection. Any failure (class,
	 * field or resource missing) is caught, and the result stays 0, so no top padding is applied.
	 */
	private int getStatusBarHeight() { 
		  int result = 0; 
		  try { 
			  	Class<?> c = Class.forName("com.android.internal.R$dimen"); 
			  	Object obect = c.newInstance();
			  	int resourceId = Integer.parseInt(c.getField("status_bar_height").get(obect).toString()); 
			  	result = this.activity.getResources().getDimensionPixelSize(resourceId); 
		  } catch (Exception e1) { 
		  			e1.printStackTrace(); 
		  } 
		  return result; 
	}
	
	public void show()
	{
		statusBarHeight=getStatusBarHeight();
		
		// Inflating with a null root drops the layout's own root params, which is why explicit
		// MATCH_PARENT params are built before adding.
		overlayView=this.activity.getLayoutInflater().inflate(R.layout.include_crm_function_disbale, null);
		overlayView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				// Consuming every touch keeps taps from reaching the activity's views under the
				// overlay.
				return true;
			}
			
		});
		
		// The decor view extends under the status bar, so this padding keeps the overlay's title
		// bar below it.
		overlayView.setPadding(0, statusBarHeight, 0, 0);
		Button btn=(Button) overlayView.findViewById(R.id.contact_manager_btn);
		TextView title1=(TextView) overlayView.findViewById(R.id.title_1);
		TextView title2=(TextView) overlayView.findViewById(R.id.title_2);
		UserProfile user=UserSession.getCurrentUser();
		// A manager whose CRM module is not initialized gets texts and an action to enable it. The
		// activity is finished before the next screen is started.
		if(user.isOrganizationManager() && !CommonUtils.hasCrmModuleInitialized())
		{
			title1.setText("请开通");
			title2.setText("当前CRM模块未开通，请开通模块继续使用。");
			btn.setText("开通CRM模块");
			
			btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					activity.finish();
					ActivityNavigator.startChooseOrganization(activity,15, "", null);
				}
				
			});
		}
		else if(user.isOrganizationManager() && !ChatDataManager.getInstance().isUserInCrm(user.getId())){
			// A manager whose module is set up but who is not a CRM member keeps the layout's
			// default titles and is sent to the sales team screen.
			btn.setText("查看销售团队");
			btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v)
				{
					activity.finish();
					ActivityNavigator.startCrmOrganization(activity);
				}

			});
		}
		else
		{
			// Covers non-managers and managers already in the CRM. The activity stays open, and
			// the button asks the managers for access.
			btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					CrmDisableOverlay.showManagerList(activity);
				}
				
			});
		}

	    LayoutParams menuParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

	    //添加左边按钮点击事件
		LinearLayout btnLeft=(LinearLayout)overlayView.findViewById(R.id.groups_titlebar_left_btn);
		btnLeft.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				//返回
				activity.finish();
			}
		});

	    // The overlay is added last, so it sits above every existing child of the decor view.
	    decorView.addView(overlayView, menuParams);
	}
	
	/**
	 * Builds the manager list from the current user's company, ends it with the current user, and
	 * opens user assignment. This happens only when at least two known users result.
	 */
	public static void showManagerList(Activity activity)
	{
		UserProfile user=UserSession.getCurrentUser();
		ArrayList<String> ids=new ArrayList<String>();
		if(user!=null)
		{
			if(user.getCom_info().getManagers()!=null)
			{
				ids.addAll(user.getCom_info().getManagers());
			}
		}
		
        if(ids!=null)
        {
    		if(ids.contains(user.getId()))
            	ids.remove(user.getId());
            ids.add(user.getId());
            // With no managers the list is just [me], so nothing opens.
            if(ids.size()>1)
            {
            	ArrayList<GroupUser> users=new ArrayList<GroupUser>();
            	for(String id:ids)
            	{
              		GroupUser gUser=ChatDataManager.getInstance().getGroupUser(id);
              		if(gUser!=null)
              		{
              			users.add(gUser);
              		}
            	}
            	// Ids unknown to the local cache are dropped, so the count is checked again. [a,
            	// me] with a unresolved yields one user, and nothing opens.
            	if(users.size()>1)
            	{
              		CommonUtils.assignUsers(activity, users);
            	}
            }
        }
	}
}
