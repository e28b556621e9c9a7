/*
 * Reads the pixel size, density and density dpi of the activity's default display once, at
 * construction, using DisplayMetrics. The setters only replace the stored values and do not read
 * the display again. DateTimePicker uses the height to scale its wheel padding.
 */
package com.smart.custom.DatePick;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo {

	private int screenWidth;
	private int screenHeight;
	private float density;
	private int densityDpi;
	private Activity activity;
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}


	public int getDensityDpi() {
		return densityDpi;
	}

	public void setDensityDpi(int densityDpi) {
		this.densityDpi = densityDpi;
	}

	public ScreenInfo(Activity mActivity){
		activity = mActivity;
		loadMetrics();
	}
	
	/**
	 * The activity must be set before this runs, which is why the constructor assigns it first.
	 */
	private void loadMetrics(){
		DisplayMetrics dm = new DisplayMetrics();   
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);   
        this.screenWidth =  dm.widthPixels;   
        this.screenHeight = dm.heightPixels;
        this.density = dm.density;
        this.densityDpi = dm.densityDpi;       
	}
	
}
