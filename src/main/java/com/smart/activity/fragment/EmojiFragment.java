/*
 * Shows one page of emoji as a grid and passes a tapped emoji to a listener. The host must call
 * bindData first, which supplies the emoji list, the page position (used as the layout mode) and
 * the chat activity. onCreateView then inflates the page and attaches an adapter that reads that
 * shared state. Mode 0 gives a dense seven-column grid of small icons; any other mode gives a
 * four-column grid of larger ones. On a tap, the emoji's image size is measured and written onto
 * the emoji before the listener is called.
 */
package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.activity.ChatActivity;
import com.smart.base.CommonUtils;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ChatEmojiContent;

import java.util.ArrayList;
import java.util.List;

public class EmojiFragment extends BaseFragment {

	private GridView gridView;
	private LayoutInflater inflater = null;
	private ChatActivity chatActivity = null;
	private int layoutMode = 0;
	/**
	 * Set through setListener and called on every tap, so it must be set before the user can touch
	 * the grid.
	 */
	private OnEmojiSelectedListener listener;

	/**
	 * Starts empty, so the adapter reports zero cells if the grid is built before bindData
	 * replaces the list.
	 */
	private List<ChatEmojiContent> emojis = new ArrayList<ChatEmojiContent>();
	
	public void setListener(OnEmojiSelectedListener ls){
		listener = ls;
	}
	
	@Override
	public void setEditMode(boolean updateNew) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.fragment_face_page,
				container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		gridView = (GridView) view.findViewById(R.id.face_gridView);
		// layoutMode is set only in bindData, so that call must come before onCreateView for the
		// column count to match the page.
		if (layoutMode == 0) {
			gridView.setNumColumns(7);
		} else {
			gridView.setNumColumns(4);
		}
		EmojiAdapter adapter = new EmojiAdapter();
		gridView.setAdapter(adapter);
	}

	@Override
	public void bindData(GroupsBaseActivity activity, Object bindData, int position,
			TabFragmentAdapter parent) {
		super.bindFragment(activity, position, parent);
		// The page position doubles as the layout mode: position 0 gives 7 columns and 40dp icons,
		// while position 1 or higher gives 4 columns and 60x65dp icons.
		layoutMode = position;
		// Unchecked cast: the bound object must be a List of ChatEmojiContent, or getItem fails
		// with a ClassCastException when it reads an element.
		emojis = (List<ChatEmojiContent>) bindData;
		chatActivity = (ChatActivity) activity;
	}

	private class EmojiAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(chatActivity,
						R.layout.face_gridview_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.face_img);
				convertView.setTag(holder);
				// Icon size is set only when a cell is first inflated; recycled cells reuse their
				// holder and keep that size.
				if (layoutMode == 0) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							CommonUtils.dpToPx(40.0F), CommonUtils.dpToPx(40.0F));
					// setMargins takes pixels, so these margins are 2px regardless of density,
					// unlike the dp-converted width and height.
					lp.setMargins(2, 2, 2, 2);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					holder.icon.setLayoutParams(lp);
				} else {
					RelativeLayout.LayoutParams xp = new RelativeLayout.LayoutParams(
							CommonUtils.dpToPx(60.0F), CommonUtils.dpToPx(65.0F));
					xp.setMargins(2, 2, 2, 2);
					xp.addRule(RelativeLayout.CENTER_IN_PARENT);
					holder.icon.setLayoutParams(xp);
					holder.icon.setPadding(0, 0, 0, 5);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ChatEmojiContent emoji = (ChatEmojiContent) getItem(position);
			if (emoji != null) {
				holder.icon.setImageBitmap(chatActivity.resourceHolder.getResourceBitmap(
						chatActivity, emoji.getId()));
				holder.icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The size comes from the image resource itself, not from the 40dp or
						// 60x65dp on-screen cell. It is written as strings onto the emoji object
						// held in the list, so the listener receives it already filled in.
						int widthHeight[] = CommonUtils.getImageSizeFromResource(getResources(), emoji.getId());
						emoji.setWidth(""+widthHeight[0]);
						emoji.setHeight(""+widthHeight[1]);
						listener.onEmojiSelected(emoji);
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
		}
	}

	//实现的一个接口，当选择表情的时候，通知外面的activity
	public interface OnEmojiSelectedListener{
		void onEmojiSelected(ChatEmojiContent emoji);
	}
}
