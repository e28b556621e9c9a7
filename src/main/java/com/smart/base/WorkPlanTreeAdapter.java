/*
 * Shows a work-plan tree as a flat list with indentation guides. setRootContent puts the root and
 * its getChildGroups() into one list in that order. It then computes, for each non-root row, one
 * flag per ancestor level telling whether the branch at that level is the last child of its
 * parent. The tree shape comes from each item's getPlan_subs(), and parents are looked up only
 * among listed items. getView uses the flags to size the indent, shorten the row's own connector
 * and draw vertical guides for levels whose branch continues.
 */
package com.smart.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.content.WorkPlanContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class WorkPlanTreeAdapter  extends BaseAdapter {
	
	private Activity activity;
	
	private ArrayList<WorkPlanContent> rootContents = new  ArrayList<WorkPlanContent>();
	
	private ArrayList<WorkPlanContent> flatContents = new  ArrayList<WorkPlanContent>();
	
	/**
	 * Cached flags per item id, with the top level first; items sharing an id share one entry.
	 */
	private HashMap<String,LinkedList<Boolean>> depthFlags = new HashMap<String, LinkedList<Boolean>>();
	
	public WorkPlanTreeAdapter(Activity activity,WorkPlanContent rootContent) {
		super();
		this.activity = activity;
		setRootContent(rootContent);
	}
	
	private boolean isRoot(String id){
		boolean ret = false;
		for (WorkPlanContent c:rootContents) {
			if (c.getId().equals(id)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public void setRootContent(WorkPlanContent rootContent) {
		rootContents.clear();
		rootContents.add(rootContent);
		flattenContents();
		// Cleared after flattening because computeDepthFlags returns any cached entry, so flags
		// from an earlier tree would otherwise be reused.
		depthFlags.clear();
		for (WorkPlanContent c:flatContents) {
			if (!isRoot(c.getId())) {
				computeDepthFlags(c);
			}
		}
	}
	
	private void flattenContents(){
		flatContents.clear();
		for (WorkPlanContent c:rootContents) {
			if (c != null) {
				flatContents.add(c);
				flatContents.addAll(c.getChildGroups());
			}
		}
	}
	
	/**
	 * Walks up from the item, adding each flag at the front. Example: root R has plan_subs [A, B]
	 * and A has plan_subs [A1]. For A1 the walk records true (A1 is A's last child), then puts
	 * false in front (A is not R's last), giving [false, true].
	 */
	private LinkedList<Boolean> computeDepthFlags(WorkPlanContent content) {
		LinkedList<Boolean> flags = null;
		if (depthFlags.containsKey(content.getId())) {
			flags = depthFlags.get(content.getId());
		}
		else {
			flags = new LinkedList<Boolean>();
			String childId = content.getId();
			WorkPlanContent parent = findParent(childId);
			while(parent != null) {
				flags.addFirst(isLastSubPlan(parent, childId));
				childId = parent.getId();
				parent = findParent(childId);
			}
			depthFlags.put(content.getId(), flags);
		}
		return flags;
	}
	
	private boolean hasSubPlan(WorkPlanContent content,String groupId) {
		if (content.getPlan_subs() != null) {
			for (WorkPlanContent c:content.getPlan_subs()) {
				if (c.getId().equals(groupId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True only when the id sits at the final index. findParent returns only items whose plan_subs
	 * is non-null, so the list exists here.
	 */
	private boolean isLastSubPlan(WorkPlanContent parent,String groupId) {
		boolean ret = false;
		int size = parent.getPlan_subs().size();
		for (int i=0; i<size; i++) {
			WorkPlanContent c = parent.getPlan_subs().get(i);
			if (c.getId().equals(groupId) && i == (size - 1)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Linear scan that returns the first listed item whose plan_subs holds the id. The walk up
	 * stops at the first ancestor that is not in flatContents.
	 */
	private WorkPlanContent findParent(String childId) {
		WorkPlanContent ret = null;
		for (WorkPlanContent c:flatContents) {
			if (hasSubPlan(c, childId)) {
				ret = c;
				break;
			}
		}
		return ret;
	}
	
	@Override
	public int getCount() {
		return flatContents.size();
	}

	@Override
	public Object getItem(int index) {
		return flatContents.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println("getView OrganizationTreeAdapter " + position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_plan_tree, null);
			holder = new ViewHolder();
			holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.itme_root);
			holder.defaultLine = (RelativeLayout) convertView.findViewById(R.id.default_line_item);
			holder.treeContentRoot = (RelativeLayout) convertView.findViewById(R.id.tree_content_root);
			holder.treeLeftRoot = (RelativeLayout) convertView.findViewById(R.id.tree_left_root);
			holder.nameText = (TextView) convertView.findViewById(R.id.tree_item_name);
			holder.verticalLine = (ImageView) convertView.findViewById(R.id.default_vetical_line);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final WorkPlanContent content = (WorkPlanContent) getItem(position);
		holder.nameText.setText(content.getPlan_name());
		
		holder.treeContentRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Router.getInstance().open("workplan/detail/"+content.getId());
			}
		});
		
		// Recycled views keep earlier settings, so each branch sets height, right margin and
		// background again. The first row is 50dp high with no right margin; other rows are 60dp
		// high with a 10dp margin.
		if (position == 0) {
			LayoutParams rootLp = (LayoutParams) holder.itemRoot.getLayoutParams();
			rootLp.height = CommonUtils.dpToPx(50);
			holder.itemRoot.setLayoutParams(rootLp);
			LayoutParams lp = (LayoutParams) holder.treeContentRoot.getLayoutParams();
			lp.rightMargin = CommonUtils.dpToPx(0);
			holder.treeContentRoot.setLayoutParams(lp);
			holder.treeContentRoot.setBackgroundResource(R.drawable.plan_tree_itme_bg_noround);
		} else {
			LayoutParams rootLp = (LayoutParams) holder.itemRoot.getLayoutParams();
			rootLp.height = CommonUtils.dpToPx(60);
			holder.itemRoot.setLayoutParams(rootLp);
			LayoutParams lp = (LayoutParams) holder.treeContentRoot.getLayoutParams();
			lp.rightMargin = CommonUtils.dpToPx(10);
			holder.treeContentRoot.setLayoutParams(lp);
			holder.treeContentRoot.setBackgroundResource(R.drawable.plan_tree_itme_bg);
		}
		
		if (isRoot(content.getId())) {
			holder.treeLeftRoot.setVisibility(View.GONE);
			holder.defaultLine.setVisibility(View.GONE);
		}

		else {
			holder.treeLeftRoot.setVisibility(View.VISIBLE);
			holder.defaultLine.setVisibility(View.VISIBLE);
			// Guide lines added by an earlier binding of this view are removed before new ones are
			// drawn.
			holder.treeLeftRoot.removeAllViews();
			
			LinkedList<Boolean> flags = computeDepthFlags(content);
			
			// For flags [false, true] the indent is 60dp.
			LayoutParams rl = (LayoutParams) holder.treeLeftRoot.getLayoutParams();
			rl.width = flags.size() * CommonUtils.dpToPx(30); //30代表每层的宽度
			holder.treeLeftRoot.setLayoutParams(rl);
			
			LayoutParams lp = (LayoutParams) holder.verticalLine.getLayoutParams();
			// Non-root rows need at least one listed ancestor, since getLast() throws on an empty
			// list. A last child's connector gets a 20dp bottom margin.
			if (flags.getLast()) {
				lp.bottomMargin = CommonUtils.dpToPx(20);
			}
			else {
				lp.bottomMargin = CommonUtils.dpToPx(0);
			}
			holder.verticalLine.setLayoutParams(lp);
			
			// The final flag is the row's own level, drawn by verticalLine, so the loop covers
			// only ancestor levels. A guide at column i sits at 9dp + 30dp × i, so for [false,
			// true] one guide is drawn at 9dp.
			for (int i=0; i<flags.size() - 1; i++) {
				boolean last = flags.get(i);
				 if (!last) {
					ImageView v = new ImageView(activity);
					v.setBackgroundColor(0xffb9b9b9);
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(1),LayoutParams.MATCH_PARENT);
					p.leftMargin = CommonUtils.dpToPx(9) + CommonUtils.dpToPx(30) * i;
					holder.treeLeftRoot.addView(v, p);
				}
			}
		}
		
		return convertView;
	}
	
	
	
	public class ViewHolder{
		RelativeLayout itemRoot;
		RelativeLayout defaultLine;
		RelativeLayout treeContentRoot;
		RelativeLayout treeLeftRoot;
		TextView nameText;
		ImageView verticalLine;
	}

}
