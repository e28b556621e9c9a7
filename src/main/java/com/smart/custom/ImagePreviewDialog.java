/*
 * Pages through image items in zoomable views, showing "current/total" and a button offering the
 * full-size original of the page on screen. Each page shows the cached original file if there is
 * one. Otherwise it shows a cached thumbnail while an http URL loads, or loads a non-http path
 * directly. The button starts a Downloader task for the URL without its "!normal"/"!thumbnail"
 * suffix. Progress and completion callbacks update the button text and swap in the original
 * bitmap, but only when the task URL matches the current page. A tap closes the dialog, and a long
 * press offers save and forward actions.
 */
package com.smart.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tornero.ai.R;
import com.tornero.image.Downloader;
import com.tornero.image.ImageLoader;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.ImageCache;
import com.smart.base.ImageDownloader;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupFileListContent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen image pager that can fetch each page's original image. It listens to Downloader from
 * show until it is dismissed.
 */
public class ImagePreviewDialog extends Dialog implements Downloader.DownloadListener {

	/**
	 * Static, so it is shared by every instance: two showImages calls less than 700 ms apart
	 * collapse to one, even on different dialogs.
	 */
	private static long lastShowTime = 0;

	/**
	 * url may end in "!normal" or "!thumbnail", which stripSuffix removes to get the original's
	 * address. sizeText is parsed as an integer for the button label; empty or unparseable text
	 * means no size is shown.
	 */
	public static class ImageItem {
		public String url = "";
		public String sizeText = "";

		public ImageItem(String url, String sizeText) {
			this.url = url;
			this.sizeText = sizeText;
		}
	}



	private Activity activity = null;
	/**
	 * Supplies thumbnails and page bitmaps. Entries are released per page in destroyItem, and the
	 * cache is finalized when the dialog leaves the window.
	 */
	private ImageCache imageLoader = new ImageCache();
	private int backgroundColor = Color.BLACK;
	private ViewPager pager = null;
	private TextView pageText = null;
	private Button showSrcButton = null;
	/**
	 * showImages replaces this list as a whole; the adapter, the page listener and the download
	 * callbacks all index into it by pager position.
	 */
	private ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	private ImagePagerAdapter adapter = null;

	private Window window = null;


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}


	/**
	 * The show-original button acts on whatever item updateButtonForPage last stored as its tag.
	 */
	public ImagePreviewDialog(Activity activity) {
		super(activity, R.style.scanImageDialog);
		this.activity = activity;
		this.setContentView(R.layout.dialog_groups_image_pager);
		pager = (ViewPager) getWindow().findViewById(
				R.id.image_pager);
		pageText = (TextView) getWindow().findViewById(
				R.id.pages);
		showSrcButton = (Button) getWindow().findViewById(
				R.id.show_src_pic_btn);

		showSrcButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downloadOriginal();
			}

		});
		this.window = this.getWindow();

	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		imageLoader.finalize();
	}


	/**
	 * Takes effect on the pager at the next showImages call; the default is black.
	 */
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}



	/**
	 * Wraps each URL with an empty size text; a null or empty list shows nothing.
	 */
	public void showUrls(ArrayList<String> urls, int index) {
		if (null == urls || urls.isEmpty()) {
			return;
		}

		ArrayList<ImageItem> images = new ArrayList<ImageItem>();
		for (String url : urls) {
			images.add(new ImageItem(url, ""));
		}

		showImages(images, index, null);
	}

	/**
	 * Ignored while already showing, or within 700 ms of the last accepted call. For example,
	 * calls at t=1000 and t=1500 show once; t=1800 shows again if the dialog was closed. index
	 * must lie in 0..size-1, because updateButtonForPage reads images.get(index). The adapter is
	 * set before setCurrentItem so the index refers to real pages.
	 */
	public void showImages(final ArrayList<ImageItem> images, int index, GroupChatContent chatContent) {
		long curTime = System.currentTimeMillis();
		if (isShowing()||curTime - lastShowTime < 700) {
			return;
		}
		this.chatContent = chatContent;
		lastShowTime = curTime;
		this.images = images;
		pager.setBackgroundColor(backgroundColor);
		adapter = new ImagePagerAdapter();
		pager.setAdapter(adapter);

		pager.setCurrentItem(index);
		// index+1 is evaluated as a number before the concatenation, so index 2 of 5 items gives
		// "3/5".
		pageText.setText(index+1 + "/"+images.size());
		updateButtonForPage(index);
		if (images.size() <= 1) {
			pageText.setVisibility(View.INVISIBLE);
		}else{
			pageText.setVisibility(View.VISIBLE);
		}
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int index) {
				pageText.setText(index+1 + "/"+images.size());
				updateButtonForPage(index);
			}

		});

		configureWindow();
		setCanceledOnTouchOutside(true);
		this.show();
		Downloader.addListener(this);
	}

	/**
	 * Cancelling also unregisters from Downloader, as dismiss does, so either way of closing stops
	 * the callbacks.
	 */
	@Override
	public void cancel() {
		super.cancel();
		Downloader.removeListener(this);
	}

	/**
	 * The percentage is downloaded*100/totalLength; for example, 512000 of 2048000 gives 25 and
	 * the label "25%". Progress for URLs other than the current page's stripped URL is ignored.
	 */
	@Override
	public void onProgress(Downloader.DownloadTask task) {
		if (pager.getCurrentItem() < images.size()){
		int percent = (int) (task.downloaded * 100 / task.totalLength);
		String currentUrl = stripSuffix(images.get(pager.getCurrentItem()).url);
		if (currentUrl.equals(task.url)) {
			showSrcButton.setText(percent+"%");
		}
		}
	}

	/**
	 * The callback carries no URL, so any failure reported while the dialog listens shows the
	 * toast.
	 */
	@Override
	public void onFail(String error) {
		CommonUtils.showToast("下载原图失败", 10);
	}

	/**
	 * Once the current page's original finishes, the button is hidden and the page bitmap is
	 * replaced with the one cached under that URL.
	 */
	@Override
	public void onComplete(String url) {
		if (pager.getCurrentItem() < images.size()
				&& stripSuffix(images.get(pager.getCurrentItem()).url).equals(url)) {
			showSrcButton.setVisibility(View.INVISIBLE);
			// update imageview
			PhotoView imageView = adapter.getPageView(pager
					.getCurrentItem());
			if (null != imageView) {
				imageView.setImageBitmap(ImageCache
						.getBitmapByUrl(url));
			}
		}

	}

	/**
	 * Does nothing when a task for the same stripped URL already exists, so repeated presses start
	 * no duplicate download. The file goes under AppConstants.XML_DIR, and the label reads "0%"
	 * until progress arrives.
	 */
	private void downloadOriginal() {
		ImageItem item = (ImageItem) showSrcButton.getTag();
		String localUrl = stripSuffix(item.url);
		if (Downloader.findTask(localUrl) == null) {
			File dir = new File(AppConstants.XML_DIR);
			Downloader.download(localUrl,
					new File(CommonUtils.toRelativeLinkPath(localUrl)), dir, false);
			showSrcButton.setText("0%");
		}

	}

	/**
	 * The button stays hidden when the stripped URL is empty or the original is already cached.
	 * The item is stored as the button's tag in every case, so downloadOriginal knows which page
	 * it belongs to.
	 */
	private void updateButtonForPage(int index) {

		showSrcButton.setVisibility(View.INVISIBLE);
		ImageItem item = images.get(index);
		if (!stripSuffix(item.url).equals("")
				&& !isOriginalCached(item.url)) {
			showSrcButton.setVisibility(View.VISIBLE);
		}

		showSrcButton.setTag(item);
		int size = CommonUtils.parseIntOrDefault(item.sizeText,
				0);
		if (size == 0) {
			showSrcButton.setText("查看原图");
		} else {
			showSrcButton.setText("查看原图("
					+ CommonUtils.formatFileSize(size) + ")");
		}
	}

	/**
	 * Centres the dialog and sizes it to the activity's full screen width and height.
	 */
	private void configureWindow() {
		WindowManager.LayoutParams params = this.window.getAttributes();
		params.gravity = Gravity.CENTER;

		params.width = CommonUtils.getScreenWidthMinusDp(activity, 0);
		params.height = CommonUtils.getScreenHeightMinusDp(activity, 0);
		this.window.setAttributes(params);
	}

	/**
	 * Null yields "". Only a trailing suffix is tested, but replace removes every occurrence; for
	 * example "a.jpg!normal" becomes "a.jpg".
	 */
	public static String stripSuffix(String url) {
		String localUrl = "";
		if (null != url) {
			localUrl = url;
			if (url.endsWith("!normal")) {
				localUrl = url.replace("!normal", "");
			} else if (url.endsWith("!thumbnail")) {
				localUrl = url.replace("!thumbnail", "");
			}
		}
		return localUrl;
	}

	/**
	 * An empty stripped URL counts as not cached, without a file check.
	 */
	public static boolean isOriginalCached(String url) {
		String localUrl = stripSuffix(url);
		return !localUrl.equals("") && ImageCache.fileExists(localUrl);
	}

	/**
	 * Unregisters and clears the background and counter at once. The real dismissal is posted to
	 * the pager's queue, so it runs after the current message, such as the tap that called it, has
	 * finished.
	 */
	@Override
	public void dismiss() {
		Downloader.removeListener(this);
		pager.setBackgroundColor(0x00FFFFFF);
		pageText.setVisibility(View.INVISIBLE);
		pager.post(new Runnable() {
			@Override
			public void run() {
				ImagePreviewDialog.super.dismiss();
			}
		});
	}

	/**
	 * An exception thrown while dispatching a touch is printed, and the event is reported as
	 * consumed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try{
			return super.dispatchTouchEvent(event);
		}catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}

	class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Maps pager position to the PhotoView created for it, so onComplete can reach the live
		 * view of the current page; recreating a page overwrites its entry.
		 */
		private HashMap<Integer, PhotoView> pageViews = new HashMap<Integer, PhotoView>();

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself, so the view is its own key.
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPage(container, position);
		}

		/**
		 * Clears the page bitmap and releases that URL from the cache once the pager drops the
		 * page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);

			PhotoView imageView = pageViews.get(position);
			ImageItem item = images.get(position);
			System.out.println("destroyItem " + position);
			if (null != imageView && null != item) {
				imageView.setImageBitmap(null);
				imageLoader.release(item.url);
			}
		}

		private PhotoView getPageView(int index) {
			return pageViews.get(index);
		}

		/**
		 * Source order: the cached original file first; otherwise an http URL is displayed by
		 * ImageLoader with the cached thumbnail as placeholder; otherwise item.url is loaded
		 * directly as a bitmap.
		 */
		public View createPage(ViewGroup container, int position) {
			PhotoView imageView = new PhotoView(container.getContext());

			final ImageItem item = images.get(position);
			if (isOriginalCached(item.url)) {
				imageView.setImageBitmap(ImageCache
						.getBitmapByUrl(stripSuffix(item.url)));
			} else {

				String thumbnailUrl = CommonUtils.getThumbnailUrl(item.url);
				Bitmap editBitmap = imageLoader
						.getOrLoadBitmap(thumbnailUrl);
				if (CommonUtils.isHttpUrl(item.url)) {
					ImageLoader	.getInstance().displayImage(item.url, imageView,
							editBitmap, imageLoader);
				} else {
					imageView.setImageBitmap(ImageCache
							.loadBitmap(item.url));
				}
			}

			imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					dismiss();
				}
			});

			// Offers three entries, matched by their label text when chosen; "取消" only closes the
			// menu.
			imageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ArrayList<CharSequence> itemList = new ArrayList<CharSequence>();
					itemList.add("保存到相册");
					itemList.add("转发");

					itemList.add("取消");

					final CharSequence[] items = itemList
							.toArray(new CharSequence[itemList
									.size()]);
					DialogUtils2.createTitledDialog(
							ImagePreviewDialog.this.activity, "").setItems(
							items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
									CharSequence name = items[which];
									if (name.equals("保存到相册")) {
										// The save is started just by constructing
										// ImageDownloader; nothing else is called on it.
										ImageDownloader downloader = new ImageDownloader(
												activity,
												item.url);
									} else if (name.equals("转发")){
										// Builds a "pic" file entry to forward; width, height and
										// id are filled in only when the dialog was opened from a
										// chat message.
										GroupFileListContent.GroupFileContent groupFileContent = new GroupFileListContent.GroupFileContent();
										groupFileContent.setFile_url(item.url);
										if(chatContent != null){
											groupFileContent.setWidth(chatContent.getParams().getWidth());
											groupFileContent.setHeight(chatContent.getParams().getHeight());
											groupFileContent.setId(chatContent.getParams().getFile_id());
										}
										groupFileContent.setType("pic");
										TransmitDialog transmitDialog = new TransmitDialog(ImagePreviewDialog.this.activity, groupFileContent);
										transmitDialog.show();
									}
								}
							}).setTitle("").create().show();
					return true;
				}
			});


			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			pageViews.put(position, imageView);
			return imageView;
		}

	}

	/**
	 * Set by showImages and null when opened through showUrls, in which case forwarding carries
	 * only the URL and type.
	 */
	private GroupChatContent chatContent;

}
