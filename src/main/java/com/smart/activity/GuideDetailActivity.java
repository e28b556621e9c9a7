/*
 * Plays a step-by-step guide whose steps come from a JSON array in "profile.txt" inside a
 * directory passed by intent, read either from the app assets or from the file system. After the
 * first layout pass, the GIF area is fitted inside the root layout at the 1080x1845 design aspect
 * ratio, and a scale factor is stored. Each call to showNextGuide advances currentIndex and plays
 * that step's GIF. When the GIF ends, a transparent tap target is placed over the step's event
 * rectangle, scaled from design pixels. Tapping the target advances to the next step, and passing
 * the last step finishes the activity. The animating flag makes taps be ignored while a GIF is
 * playing.
 */
package com.smart.activity;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.BaseContent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GuideDetailActivity extends GroupsBaseActivity{
	
	/**
	 * One guide step bound by fastjson from the profile array. gif_name is resolved against
	 * guideDir, event_rect is "x,y,width,height" in design pixels, and a type of "2" also shows a
	 * focus animation on the target.
	 */
	public static class GuideItem extends BaseContent{
		private String gif_name;
		private String hint;
		private String event_rect;
		private String type;
		public String getGif_name() {
			return gif_name;
		}
		public void setGif_name(String gif_name) {
			this.gif_name = gif_name;
		}
		public String getEvent_rect() {
			return event_rect;
		}
		public void setEvent_rect(String event_rect) {
			this.event_rect = event_rect;
		}
		public String getHint() {
			return hint;
		}
		public void setHint(String hint) {
			this.hint = hint;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		
	}
	
	public GuideDetailActivity() {
	}
	
	RelativeLayout rootLayout;
	RelativeLayout gifRootLayout;
	GifImageView guideGifView;
	TextView quitView;
	
	/**
	 * Starts at -1 so that the increment in the first showNextGuide call selects item 0.
	 */
	int currentIndex = -1;
	List<GuideItem> guideItems;
	private String guideDir = "";
	/**
	 * True from gif.start until the end-of-duration callback runs; click and touch handlers return
	 * early while it is set.
	 */
	private boolean animating = false;
	
	private boolean fromAssets;
	
	ImageView focusImage;

	/**
	 * guideWidth, guideHeight and scale are written only by adjustGifLayout; scale stays 0 until
	 * that has run.
	 */
	private int guideWidth = 0;
	private int guideHeight = 0;
	private final int designWidth = 1080;
	private final int designHeight = 1845;
	private float scale = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_detail);

		// populate view
		guideDir = getIntent().getStringExtra("INTENT_GUIDE_DIR_KEY");
		// The same flag later decides how loadGifDrawable opens each GIF. guideDir must end with a
		// separator because file names are appended directly, as in "guide_1/" + "profile.txt".
		fromAssets = getIntent().getBooleanExtra("INTENT_GUIDE_ASSET_KEY", false);
		if(fromAssets){
			guideItems = this.loadGuidesFromAssets(guideDir + "profile.txt");
		}else{
			guideItems = this.loadGuidesFromFile(guideDir + "profile.txt");
		}
		
		// A null result means the load failed and an empty list means the profile had no steps;
		// either way initViews is skipped, so no step is ever shown.
		if(guideItems == null || guideItems.size() == 0){
			CommonUtils.showToast("无法加载资源", 10);
			finish();
		}else{
			initViews();
		}
	}
	
	/**
	 * Returns null on any exception so that showNextGuide can skip the animation and go straight
	 * to the tap target.
	 */
	private GifDrawable loadGifDrawable(String path){
		GifDrawable gif = null;
		try {
			if(fromAssets){
				gif = new GifDrawable(getAssets(), guideDir+ path);
			}else{
				gif = new GifDrawable(guideDir + path);
			}
		} catch (Exception e) {
			gif = null;
			e.printStackTrace();
		}
		return gif;
	}

	private void showNextGuide(){
		currentIndex ++;
		if(currentIndex < guideItems.size()){
			final GuideItem guide = guideItems.get(currentIndex);
			
			// show GIF
			try {
				final GifDrawable gif = loadGifDrawable(guide.getGif_name());
				// Without a GIF the tap target appears immediately and animating stays false, so
				// the step can be tapped at once.
				if(gif == null){
					showEventArea(guide);
					return;
				}
				final int duration = gif.getDuration();
				// Both delays are counted from now while the GIF starts at once, so the drawable
				// becomes visible 500 ms into its run and stays visible for only the remaining
				// part of the duration.
				guideGifView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						guideGifView.setBackgroundDrawable(gif);
					}
				}, 500);
				
				// Fires after one GIF duration: it stops playback, re-enables taps and adds the
				// tap target for this step.
				guideGifView.postDelayed(new Runnable() {
					@Override
					public void run() {
						gif.stop();
						animating = false;
						showEventArea(guide);
					}
				}, duration);
				
				gif.start();
				animating = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}else{
			// currentIndex has passed the last step, so the guide is complete.
			finish();
		}
	}
	
	private void showTipPopup(final Rect rect, String tip, boolean button){
		final View view = getLayoutInflater().inflate(R.layout.popupwindow_guide_tip, null);
    	TextView hintsView = (TextView)view.findViewById(R.id.tip_hints);
    	hintsView.setText(tip);
		Button button_ok = (Button)view.findViewById(R.id.tip_ok_btn);
		
		if(button){
			button_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(animating){
						return;
					}
					gifRootLayout.removeView(view);
					showNextGuide();
				}
			});
			gifRootLayout.setOnTouchListener(null);
		}else{
			button_ok.setVisibility(View.GONE);
			gifRootLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP){
						if(animating){
							return true;
						}
						int x = (int) event.getX(), y = (int) event.getY();
						if(rect.contains(x, y)){
							gifRootLayout.removeView(view);
							showNextGuide();
						}
					}
					return true;
				}
			});
		}
		
		view.measure(0, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				view.getMeasuredWidth(), view.getMeasuredHeight());
		if(rect.top > view.getMeasuredHeight()){
			params.topMargin = rect.top - view.getMeasuredHeight();
		}else{
			params.topMargin = rect.bottom;
		}
		int rectCenterX = (int)(rect.left + rect.width()*0.5f);
		if(guideWidth - rectCenterX > view.getMeasuredWidth()){
			params.leftMargin = rectCenterX;
		}else{
			params.leftMargin = rectCenterX - view.getMeasuredWidth();
		}
		gifRootLayout.addView(view, params);
	}
	
	private void removeFocusImage(){
		if(focusImage != null){
			gifRootLayout.removeView(focusImage);
			focusImage = null;
		}
	}
	
	/**
	 * Converts the design rectangle to screen pixels using scale and places an invisible button
	 * exactly over it. For example, with scale 0.5 and "100,200,300,150", the result is x=50,
	 * y=100, w=150, h=75 and Rect(50,100,200,175). Clearing the layout's touch listener leaves
	 * this button as the only tap handler.
	 */
	private void showEventArea(final GuideItem guide){
		String type = guide != null ? guide.getType(): "";
		String rectStr = guide.getEvent_rect();
		String[] rect = rectStr.split(",");
		
		int x = (int) (CommonUtils.parseIntOrDefault(rect[0], 0)*scale);
		int y = (int) (CommonUtils.parseIntOrDefault(rect[1], 1)*scale);
		int width = (int) (CommonUtils.parseIntOrDefault(rect[2], 2)*scale);
		int height = (int) (CommonUtils.parseIntOrDefault(rect[3], 3)*scale);
		
		final Rect r = new Rect(x, y, x + width, y + height);

		final Button button = new Button(this);
		button.setText("");
		
		button.setBackgroundResource(R.drawable.transparent);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.topMargin = y;
		params.leftMargin = x;
		gifRootLayout.addView(button, params);
		gifRootLayout.setOnTouchListener(null);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(animating){
					return;
				}
				removeFocusImage();
				gifRootLayout.removeView(button);
				showNextGuide();
			}
		});
		
		// The 70x70 focus image is centred on the rectangle by subtracting half its size from the
		// centre. With the rectangle above, the centre is (125, 137.5), giving margins of 90 and
		// 102.
		if("2".equals(type)){
			focusImage = new ImageView(this);
			params = new RelativeLayout.LayoutParams(70, 70);
			params.leftMargin = (int) (((r.left + r.right)*0.5f) - 35);
			params.topMargin = (int) (((r.top + r.bottom)*0.5f) - 35);
			gifRootLayout.addView(focusImage, params);
			
			Resources res =getResources();
			AnimationDrawable frameAnimation = (AnimationDrawable)res.getDrawable(R.drawable.guide_focus_animation);
			focusImage.setBackgroundDrawable(frameAnimation);
			frameAnimation.start();
		}	
	}
	
	/**
	 * Starting the guide waits for a global layout because adjustGifLayout needs rootLayout's
	 * measured size. The listener is removed first so that the guide starts only once.
	 */
	public void initViews(){
		guideGifView = (GifImageView)findViewById(R.id.guide_detail_gif);
		
		quitView = (TextView)findViewById(R.id.guide_detail_quit);
		quitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rootLayout = (RelativeLayout)findViewById(R.id.guide_root);
		gifRootLayout = (RelativeLayout)findViewById(R.id.guide_gif_root);

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				adjustGifLayout();
				showNextGuide();
			}
		});
	}
	
	// fits the GIF area into the root layout, keeping the design aspect ratio
	private void adjustGifLayout(){
		int width = rootLayout.getMeasuredWidth();
		int height = rootLayout.getMeasuredHeight();
		float designRatio = designWidth / (designHeight * 1.0f);
		float newRatio = width / (height * 1.0f);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gifRootLayout.getLayoutParams();
		// When the screen is wider than the design, the area keeps the full height and is centred
		// horizontally; otherwise it keeps the full width and is centred vertically. For example,
		// a 1200x1845 root gives a 1080x1845 area, a leftMargin of 60 and a scale of 1.0.
		if(newRatio > designRatio){
			params.height = height;
			params.width = (int) (height * designRatio);
			params.leftMargin = (int) ((width - params.width)*0.5f);
		}else{
			params.height = (int) (width / designRatio);
			params.width = width;
			params.topMargin = (int) ((height - params.height)*0.5f);
		}
		
		guideWidth = params.width;
		guideHeight = params.height;
		// Event rectangles are multiplied by this value, so design coordinates follow the fitted
		// width.
		scale = params.width / (designWidth * 1.0f);
		
		gifRootLayout.setLayoutParams(params);
	}

	/**
	 * Replaces curly double quotes with straight ones before parsing. Any read or parse exception
	 * yields null, which onCreate treats as a load failure.
	 */
	private List<GuideItem> loadGuidesFromFile(String filePath){
		List<GuideItem> items = null;
		try {
			String json = CommonUtils.readStreamToString(new FileInputStream(filePath));
			json = json.replace("”", "\"");
			json = json.replace("“", "\"");
			items = JSON.parseArray(json, GuideItem.class);
		} catch (Exception e) {
			items = null;
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * Unlike the file path, no quote replacement is done here and only IOException is caught.
	 */
	private List<GuideItem> loadGuidesFromAssets(String filePath){
		List<GuideItem> items = null;
		try {
			items = JSON.parseArray(CommonUtils.readStreamToString(getAssets().open(filePath)), GuideItem.class);
		} catch (IOException e) {
			items = null;
			e.printStackTrace();
		}
		return items;
	}

	@Override
	public void onUserChanged(boolean changed) {
	}
}
