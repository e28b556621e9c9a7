/*
 * Shows one advertisement entry as a centred dialog with its title, text and image; tapping the
 * content opens the entry's URL as a web app and dismisses the dialog. showDialog creates and
 * shows a new instance only for a non-null activity and entry. The dialog cannot be cancelled at
 * first; show lifts that one second later, and onDetachedFromWindow clears the static reference if
 * it still points here.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.content.AdvertisementContent;

public class SpecialEventDialog  extends Dialog
{
	private Window window = null;
	private LinearLayout rootLayout;
	private ImageView image;
	private TextView titleView;
	private TextView contentView;

	private GroupsBaseActivity activity;
	private AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent info;
	/**
	 * Holds the dialog most recently created by showDialog; each call replaces it, and it is
	 * cleared once that dialog's window is removed.
	 */
	public static SpecialEventDialog current;
	
	public SpecialEventDialog(GroupsBaseActivity activity, AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent info) 
	{
		super(activity, R.style.dialog);
		this.activity = activity;
		this.info = info;
		
		// setupWindow sets the content view before bindViews looks up its children, so both run in
		// the constructor, before show.
		setupWindow(this.activity);
	}

	private void setupWindow(Activity activity)
	{		
		setContentView(R.layout.dialog_specail_event);
		
		window = getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		
		bindViews();
    	this.setCancelable(false);
    	this.setCanceledOnTouchOutside(false);
	}
	
	private void bindViews()
	{
		rootLayout = (LinearLayout)findViewById(R.id.specail_event_dialog_root);
		rootLayout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{	
				ActivityNavigator.startWebApp(activity, info.getUrl(), info.getTitle());
				dismiss();				
			}
		});
		
		image = (ImageView)findViewById(R.id.special_event_img);
		titleView = (TextView)findViewById(R.id.special_event_title);
		contentView = (TextView)findViewById(R.id.special_event_content);
		
		titleView.setText(info.getTitle());
		contentView.setText(info.getContent());
        ImageLoader.getInstance().displayImage(info.getImg(), image, null, activity.resourceHolder);
	}
	
	public static void showDialog(GroupsBaseActivity activity, AdvertisementContent.AdvertisementItemContent.AdvertisementInfoContent info)
	{
		if (activity != null && info != null)
		{
			current = new SpecialEventDialog(activity, info);
			current.show();
		}
	}
	
	@Override
	public void show()
	{
		super.show();
		// Back-key and outside-touch cancelling stay off for the first 1000 ms after showing; the
		// delayed task turns both on.
		rootLayout.postDelayed(new Runnable()
        {
            @Override
            public void run() 
            {
            	setCancelable(true);
            	setCanceledOnTouchOutside(true);
            } 
        }, 1000); 		
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Cleared only when the reference still names this dialog, since a later showDialog may
		// already have replaced it.
		if (current == this)
		{
			current = null;
		}
	}
}
