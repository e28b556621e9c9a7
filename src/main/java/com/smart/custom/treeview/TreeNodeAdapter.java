package com.smart.custom.treeview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Shows the visible nodes of a tree state as list rows, indented by their level. Subclasses
 * build and fill the row of a node. A tap on a node with children expands it, and collapses an
 * expanded one when the list is collapsible.
 */
public abstract class TreeNodeAdapter<T> extends BaseAdapter {

	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;
	private final int numberOfLevels;
	private boolean collapsible = true;
	private int indentWidth = 0;

	public TreeNodeAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		this.numberOfLevels = numberOfLevels;
	}

	public Activity getActivity() {
		return activity;
	}

	public TreeStateManager<T> getTreeStateManager() {
		return treeStateManager;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public void setIndentWidth(int indentWidth) {
		this.indentWidth = indentWidth;
	}

	/** Shows the tree state as it is now. */
	public void refreshTree() {
		notifyDataSetChanged();
	}

	/** Builds the row of a node. */
	public abstract View createView(TreeNodeInfo<T> info);

	/** Fills a row, possibly one made for another node, with this node. */
	public abstract View bindView(View view, TreeNodeInfo<T> info);

	public Drawable createIcon(TreeNodeInfo<T> info) {
		return null;
	}

	public boolean isItemSelectable(TreeNodeInfo<T> info) {
		return true;
	}

	/** The row's height in pixels, or a negative number to fit its content. */
	public int getItemHeight(TreeNodeInfo<T> info) {
		return -1;
	}

	@Override
	public int getCount() {
		return treeStateManager.getVisibleCount();
	}

	@Override
	public Object getItem(int position) {
		return treeStateManager.getVisibleList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo((T) getItem(position));
		View view = convertView == null ? createView(info) : bindView(convertView, info);
		int level = Math.min(info.getLevel(), Math.max(0, numberOfLevels));
		view.setPadding(indentWidth * level, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
		int height = getItemHeight(info);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				height >= 0 ? height : AbsListView.LayoutParams.WRAP_CONTENT));
		return view;
	}

	/** A node's row was tapped: a node with children opens, or closes if that is allowed. */
	public void onItemClick(View view, Object id) {
		@SuppressWarnings("unchecked")
		T nodeId = (T) id;
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo(nodeId);
		if (info != null && info.getWithChildren()) {
			if (info.getExpanded()) {
				if (collapsible) {
					treeStateManager.collapseChildren(nodeId);
				}
			} else {
				treeStateManager.expandDirectChildren(nodeId);
			}
			refreshTree();
		}
	}
}
