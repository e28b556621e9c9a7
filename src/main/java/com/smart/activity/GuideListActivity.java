/*
 * Shows the list of guides that ServerApi.getDemoList returns, which is loaded on a background
 * AsyncTask and appended on the UI thread. Rows hold either a String, which opens the guide
 * bundled under "guide_1/" in the assets, or a GuideContent, whose android URL is downloaded by
 * Downloader to a cache path. A GuideContent opens in GuideDetailActivity only after that path
 * exists. The adapter records each ViewHolder against the item it shows. Downloader progress
 * callbacks can then find the row for a URL and update its progress wheel directly. onComplete
 * rebinds all rows instead.
 */
package com.smart.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.Downloader;
import com.tornero.image.Downloader.DownloadListener;
import com.tornero.image.Downloader.DownloadTask;
import com.smart.base.ActivityNavigator;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.GuideListContent;
import com.smart.custom.KeyedBaseAdapter;
import com.smart.custom.LoadingView;
import com.smart.custom.ProgressWheel;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class GuideListActivity extends GroupsBaseActivity implements
		DownloadListener {
	private ListView guideList;

	private GuideListAdapter adapter;
	/**
	 * Holds a mixture of String and GuideListContent.GuideContent entries; getView and onItemClick
	 * branch on instanceof to tell them apart.
	 */
	private ArrayList<Object> listItems = new ArrayList<Object>();
	private LoadingView loadingView;

	private LinearLayout titleLeftButton;
	private TextView titleText;

	@Override
	public void onUserChanged(boolean changed) {
		// Registers for download callbacks, and onPause unregisters. Progress reaches the adapter
		// only while this activity is registered.
		Downloader.addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Downloader.removeListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_list);

		boolean goDefaultGuide = getIntent().getBooleanExtra(
				"INTENT_GUIDE_GO_DEFAULT_KEY", false);

		initViews();

		// init data
		LoadGuideListTask loadInitDataTask = new LoadGuideListTask();
		// The list loads on the shared BaseRequest.executor. The default-guide launch below does
		// not wait for it.
		loadInitDataTask.executeOnExecutor(BaseRequest.executor, new Void[0]);
		if (goDefaultGuide) {
			// The trailing slash is required because GuideDetailActivity appends "profile.txt"
			// directly; true makes it read from the assets.
			ActivityNavigator.startGuideDetail(this, "guide_1/", true);
		}
	}

	public void initViews() {
		guideList = (ListView) findViewById(R.id.guide_list);
		adapter = new GuideListAdapter();
		guideList.setAdapter(adapter);
		guideList.setOnItemClickListener(adapter);

		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.GONE);
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("新手教程");
	}

	/**
	 * An inactive task shows 0 and a waiting label. Otherwise the percentage is computed in long
	 * arithmetic to avoid int overflow, then converted to degrees for the wheel, so 50% becomes
	 * 180. At 100% the whole right area is hidden. A zero totalLength throws ArithmeticException,
	 * which the catch absorbs and leaves the row unchanged.
	 */
	private void updateItemProgress(
			final GuideListAdapter.ViewHolder pHolder, final DownloadTask task) {
		if (pHolder == null || task == null) {
			return;
		}
		pHolder.downloadButton.setVisibility(View.INVISIBLE);
		pHolder.progressWheel.setVisibility(View.VISIBLE);

		try {
			if (!task.active) {
				pHolder.progressWheel.setProgress(0);
				pHolder.progressWheel.setText("等待");
			} else {
				int p = (int) (task.downloaded * 100L / task.totalLength);
				pHolder.progressWheel.setProgress((int) (p * 3.6f));
				pHolder.progressWheel.setText(p + "%");

				if (p >= 100) {
					pHolder.progressWheel.setVisibility(View.INVISIBLE);
					pHolder.rightRoot.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public class LoadGuideListTask extends AsyncTask<Void, Void, Void> {
		private GuideListContent contents;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			contents = ServerApi.getDemoList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the list and the adapter are touched only there; on
			// failure the list stays as it was.
			boolean res = CommonUtils.checkResponseSuccess(contents,
					GuideListActivity.this, false);
			if (res) {
				listItems.addAll(contents.getData());
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	public class GuideListAdapter extends KeyedBaseAdapter implements
			AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public class ViewHolder {
			TextView nameText;
			Button downloadButton;
			RelativeLayout rightRoot;
			ProgressWheel progressWheel;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.guide_listarray, null);

				holder = new ViewHolder();
				holder.nameText = (TextView) convertView
						.findViewById(R.id.guide_name);
				holder.downloadButton = (Button) convertView
						.findViewById(R.id.guide_download_btn);
				holder.rightRoot = (RelativeLayout) convertView
						.findViewById(R.id.guide_right_root);
				holder.progressWheel = (ProgressWheel) convertView
						.findViewById(R.id.guide_progress_bar);
				holder.progressWheel.setVisibility(View.INVISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Object obj = getItem(position);
			// Re-keys the holder, which may be recycled, to the item it now shows, so that
			// refreshItemProgress reaches the visible row.
			put(holder, obj);

			if (obj instanceof String) {
				holder.nameText.setText((String) obj);
				holder.downloadButton.setVisibility(View.INVISIBLE);
				holder.progressWheel.setVisibility(View.INVISIBLE);
				holder.rightRoot.setVisibility(View.GONE);

			} else if (obj instanceof GuideListContent.GuideContent) {
				final GuideListContent.GuideContent guide = (GuideListContent.GuideContent) getItem(position);
				holder.nameText.setText(guide.getTitle());

				String cachePath = CommonUtils.buildFallbackCachePath(guide
						.getAndroid());
				File outFile = new File(cachePath);
				// An existing cache path counts as downloaded, so the download controls are
				// hidden.
				if (outFile.exists()) {
					holder.downloadButton.setVisibility(View.INVISIBLE);
					holder.progressWheel.setVisibility(View.INVISIBLE);
					holder.rightRoot.setVisibility(View.GONE);
				} else {
					holder.rightRoot.setVisibility(View.VISIBLE);

					// A task already known to Downloader shows its progress; otherwise the button
					// is offered and starts the download to the same cache path used above.
					DownloadTask task = Downloader.findTask(guide.getAndroid());
					if (task == null) {
						holder.downloadButton.setVisibility(View.VISIBLE);
						holder.progressWheel.setVisibility(View.INVISIBLE);

						final ViewHolder holderRef = holder;
						holder.downloadButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										holderRef.downloadButton
												.setVisibility(View.INVISIBLE);
										holderRef.progressWheel
												.setVisibility(View.VISIBLE);
										holderRef.progressWheel.setProgress(0);

										File saveDir = new File(
												AppConstants.FILE_DIR);
										File saveFile = new File(
												CommonUtils.buildFallbackCachePath(guide
														.getAndroid()));
										Downloader.download(guide.getAndroid(),
												saveFile, saveDir, true);
									}
								});
					} else {
						holder.downloadButton.setVisibility(View.INVISIBLE);
						updateItemProgress(holder, task);
					}

				}
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// A GuideContent opens its cache path as a guide directory on disk, and only once that
			// path exists; before the download finishes the click does nothing.
			Object obj = getItem(position);
			if (obj instanceof String) {
				ActivityNavigator.startGuideDetail(GuideListActivity.this,
						"guide_1/", true);
			} else if (obj instanceof GuideListContent.GuideContent) {
				GuideListContent.GuideContent guide = (GuideListContent.GuideContent) obj;
				String cachePath = CommonUtils.buildFallbackCachePath(guide
						.getAndroid());
				File outFile = new File(cachePath + "/");
				if (outFile.exists()) {
					ActivityNavigator.startGuideDetail(GuideListActivity.this,
							cachePath + "/", false);
				}
			}
		}

		/**
		 * Finds the first item whose android URL equals the task URL. If no row has been bound to
		 * it, the holder is null and updateItemProgress returns without changes.
		 */
		public void refreshItemProgress(DownloadTask task) {
			GuideListContent.GuideContent guide = null;
			Iterator<?> iterator = listItems.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof GuideListContent.GuideContent) {
					GuideListContent.GuideContent temp = (GuideListContent.GuideContent) obj;
					if (temp.getAndroid().equals(task.url)) {
						guide = temp;
						break;
					}
				}
			}
			if (guide != null) {
				ViewHolder holder = (ViewHolder) findKeyByValue(guide);
				updateItemProgress(holder, task);
			}
		}
	}

	@Override
	public void onProgress(DownloadTask task) {
		adapter.refreshItemProgress(task);
	}

	@Override
	public void onComplete(String url) {
		// Rebinds every row so the finished item's cache check hides its download controls.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFail(String url) {
	}

}
