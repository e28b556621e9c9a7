/*
 * Shows a centered list of custom items and hands the tapped one to a listener. The constructor
 * stores the items and builds everything at once. setupWindow inflates the layout, sizes the
 * window to 90% of the screen width and fills the ListView through FilterAdapter. Rows read
 * OnFilterSelectedListener only when clicked, so setListener may be called after construction.
 */
package com.smart.custom;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.ShenpiCustomItemContent;

import java.util.ArrayList;

public class FilterDialog extends Dialog {

	private GroupsBaseActivity activity;
	private ArrayList<ShenpiCustomItemContent> items; 
	private OnFilterSelectedListener listener;
	
	public interface OnFilterSelectedListener {
		void onItemSelected(ShenpiCustomItemContent item);
	}
	
	/**
	 * items may be null; the adapter then reports zero rows.
	 */
	public FilterDialog(GroupsBaseActivity activity, ArrayList<ShenpiCustomItemContent> items) {
		super(activity, R.style.dialog);
		
		this.activity = activity;
		this.items = items;
		setupWindow();
	}
	
	private void setupWindow() {
		setContentView(R.layout.dialog_filter);

		Window window = this.getWindow();
		// 获得窗口属性   
		WindowManager.LayoutParams lp = window.getAttributes();    
		// 设置窗口的对齐属性   
		window.setGravity(Gravity.CENTER);  
		// 获得屏幕分辨率宽度   
		int screenWidth = CommonUtils.getScreenWidthMinusDp(activity, 0);
		CommonUtils.getScreenHeightMinusDp(activity, 0);
		// 设置窗口宽度为屏幕分辨率的90%   
		lp.width = (int)(screenWidth * 0.9);  
		// 重新设置窗口属性   
		window.setAttributes(lp);  
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);	
		
		// Must follow setContentView so the ListView can be found.
		setupList();
	}

	private void setupList() {
		ListView listView = (ListView) this.findViewById(R.id.filter_lsitview);
		
		FilterAdapter adapter = new FilterAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * May be called before or after show. Without a listener, a row click does nothing and the
	 * dialog stays open.
	 */
	public void setListener(OnFilterSelectedListener listener) {
		this.listener = listener;
	}

	private class FilterAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled. A row is inflated only when convertView is null, and its TextView
			// is cached in a ViewHolder tag; reused rows take the holder back from the tag.
			if (convertView == null) {
				convertView  = getLayoutInflater().inflate(R.layout.listarray_filter_select_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ShenpiCustomItemContent item = (ShenpiCustomItemContent) getItem(position);
			holder.nameView.setText(item.getName());
			// The click handler is rebound on every getView call, so a recycled row reports the
			// item at its current position, not the one it was first built for.
			holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemSelected(item);
						dismiss();
					}
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			
			TextView nameView;
		}
	}
}
