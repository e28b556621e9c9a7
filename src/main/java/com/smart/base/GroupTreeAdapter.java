/*
 * Feeds a list view with a group tree flattened into rows: each root group is followed by its
 * child groups, and every row that is not a root gets guide lines drawn to its left. refresh picks
 * the roots, either the given group alone or, in show-all mode, three named entries built here
 * around ChatDataManager's top groups. It then flattens the roots into flatNodes and fills
 * pathCache, which maps a group id to one flag per ancestor level, true where the path passes
 * through a last child. getView reads those flags to size the indent and place the lines, and row
 * clicks open a project list in show-all mode and group settings otherwise.
 */
package com.smart.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.R;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

//树结构Adapter
public class GroupTreeAdapter extends BaseAdapter{
	
	private Activity activity = null;//界面，进行inflate
	/**
	 * Roots of the tree; a row whose id matches any of these is drawn as a root, with no indent.
	 */
	private ArrayList<GroupInfo> displayGroups = new ArrayList<GroupInfo>();//要显示的目录树
	/**
	 * Rows in display order, rebuilt by flatten; getCount, getItem and findParent all read this
	 * list, so it must be rebuilt before pathCache is filled.
	 */
	private ArrayList<GroupInfo> flatNodes = new ArrayList<GroupInfo>();//目录树按序展开
	/**
	 * Keyed by group id; cleared whenever the roots change, since the flags depend on which
	 * parents flatNodes holds.
	 */
	private HashMap<String, LinkedList<Boolean>> pathCache = new HashMap<String, LinkedList<Boolean>>();//头部绘制缓存
	private boolean showAll = false;//是否显示全部
	
	public class ViewHolder{
		RelativeLayout lineItem;
		RelativeLayout contentRoot;
		RelativeLayout leftRoot;
		TextView nameText;
		ImageView verticalLine;
	}
	
	public GroupTreeAdapter(Activity activity, GroupInfo group, boolean showAll){
		this.activity = activity;
		
		refresh(group, showAll);
	}
	
	//修改树结构
	private void rebuildRoots(){
		displayGroups.clear();
		//分组:收藏的项目,跨部门的项目
		GroupInfo groupFavorite = new GroupInfo();
		groupFavorite.setGroup_name("我收藏的项目");
		
		GroupInfo groupSearch = new GroupInfo();
		groupSearch.setGroup_name("跨部门项目");
		
		displayGroups.add(groupFavorite);
		
		displayGroups.add(groupSearch);
		
		List<GroupInfo> gp = ChatDataManager.getInstance().getTopGroupList();
		displayGroups.addAll(gp);
		
		
		GroupInfo groupP2p = new GroupInfo();
		groupP2p.setGroup_name("个人");
		displayGroups.add(groupP2p);
				
		// flatten must run before the cache is cleared and refilled, because getLevelLines finds
		// parents by scanning flatNodes.
		flatten();
		pathCache.clear();
		Iterator<GroupInfo> it = flatNodes.iterator();
		while (it.hasNext()) {
				GroupInfo node = it.next();
				
				// Roots are skipped here; getView never asks for their lines.
				if(containsGroup(node.getGroup_id()))
					continue;
				
				getLevelLines(node);
			}
		
	}
	
	/**
	 * Linear match of gid against the root ids, so the cost grows with the number of roots; used
	 * both to skip roots when filling the cache and to choose the root layout in getView.
	 */
	private boolean containsGroup(String gid)
	{
		for (GroupInfo group:displayGroups)
		{
			if (group.getGroup_id().equals(gid))
				return true;
		}
		return false;
	}
	
	/**
	 * Does not notify the list view, so a caller that keeps the adapter must do that itself after
	 * calling it.
	 */
	public void refresh(GroupInfo group, boolean showAll){
		this.showAll = showAll;
		if (this.showAll) {
			rebuildRoots();
		} else {
			// Single-root mode: the given group alone is the root, followed by the same
			// flatten-then-fill sequence as rebuildRoots.
			displayGroups.clear();
			displayGroups.add(group);
			
			flatten();
			pathCache.clear();
			Iterator<GroupInfo> it = flatNodes.iterator();
			while (it.hasNext()) {
				GroupInfo node = it.next();
				
				if(containsGroup(node.getGroup_id()))
					continue;
				
				getLevelLines(node);
			}
		}
	}
	
	//转换成平行list展示
	private void flatten(){
		// Each root adds the root itself, then whatever getChildGroups returns, in that order.
		// Null roots are skipped.
		flatNodes.clear();
		
		for (GroupInfo group : displayGroups) {
			if (group == null) {
				continue;
			}
			
			flatNodes.add(group);
			flatNodes.addAll(group.getChildGroups());
		}
		
	}
	
	//查找环绕线，一个节点需要从根到自己的所有线，用于内容布局前侧
	private LinkedList<Boolean> getLevelLines(GroupInfo group){
		LinkedList<Boolean> nodes = null;
		if(pathCache.containsKey(group.getGroup_id())){
			nodes = pathCache.get(group.getGroup_id());
		}else{
			nodes = new LinkedList<Boolean>();
			String lastNodeID = group.getGroup_id();
		
			//遇到同级不画线，所以得到的线数等于root到自己的深度
			GroupInfo parent = findParent(lastNodeID);
			while(parent != null){
				nodes.addFirst(isLastChild(parent, lastNodeID));
				
				lastNodeID = parent.getGroup_id();
				parent = findParent(lastNodeID);
			}
			
			pathCache.put(group.getGroup_id(), nodes);
		}
		
		return nodes;
	}
	
	/**
	 * Membership test on the parent's subgroup list, matched by id; a null subgroup list counts as
	 * no match.
	 */
	private boolean hasSubGroup(GroupInfo parent, String sID){
		if(parent.getGroup_subs() != null){
			for(GroupInfo sub:parent.getGroup_subs()){
				if(sub.getGroup_id().equals(sID))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * True only when the entry at the last index of the subgroup list has id sID; a match at any
	 * earlier index gives false.
	 */
	private boolean isLastChild(GroupInfo parent, String sID){
		for(int i = 0;i < parent.getGroup_subs().size();++i){
			GroupInfo node = parent.getGroup_subs().get(i);
			if(node.getGroup_id().equals(sID) && i == (parent.getGroup_subs().size() - 1))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the first row in flatNodes that lists subID among its subgroups, or null when none
	 * does, which ends the upward walk in getLevelLines.
	 */
	private GroupInfo findParent(String subID){
		Iterator<GroupInfo> it = flatNodes.iterator();
		while(it.hasNext()){
			GroupInfo node = it.next();
			
			if(hasSubGroup(node, subID))
				return node;
		}
		
		return null;
	}
	
	@Override
	public int getCount() {
		return flatNodes.size();
	}

	@Override
	public Object getItem(int arg0) {
		return flatNodes.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		System.out.println("getView OrganizationTreeAdapter " + arg0);
		
		ViewHolder mHolder = null;
		
		// Holder pattern: views are looked up once per inflated row and kept in the tag, so
		// recycled rows reuse them.
		if(arg1 == null){
			LayoutInflater inflater = activity.getLayoutInflater();
			arg1 = inflater.inflate(R.layout.listarray_organization_tree, null);
			
			mHolder = new ViewHolder();
			mHolder.lineItem = (RelativeLayout)arg1.findViewById(R.id.default_line_item);
			mHolder.contentRoot = (RelativeLayout)arg1.findViewById(R.id.tree_content_root);
			mHolder.leftRoot = (RelativeLayout)arg1.findViewById(R.id.tree_left_root);
			mHolder.nameText = (TextView)arg1.findViewById(R.id.tree_item_name);
			mHolder.verticalLine = (ImageView)arg1.findViewById(R.id.default_vetical_line);
			
			arg1.setTag(mHolder);
		}else{
			mHolder = (ViewHolder)arg1.getTag();
		}
		
		final GroupInfo info = (GroupInfo)getItem(arg0);
		mHolder.nameText.setText(info.getGroup_name());
		
		// A new listener is set on every bind so it captures this row's info; a recycled row would
		// otherwise keep the previous row's target.
		mHolder.contentRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				//设置右上角筛选框，显示全部的模式，同时更改工作组的打开方式
				if(showAll){
					// In show-all mode the three entries built in rebuildRoots are recognized by
					// an empty id and then by name; every other row opens the list for its own id.
					if (info.getGroup_id().equals("")) {
						if (info.getGroup_name().equals("我收藏的项目")) {
							ActivityNavigator.startGroupProjectList(activity, "", false, true, null, null);
						}
						else if(info.getGroup_name().equals("跨部门项目")) {
							ActivityNavigator.startGroupProjectList(activity, "", true, false, null, null);
						}
						else if(info.getGroup_name().equals("个人"))
							ActivityNavigator.startGroupProjectList(activity, "", false, false, null, null);
					}else{
						ActivityNavigator.startGroupProjectList(activity, info.getGroup_id(), false, false, null, null);
					}
				}
				else{
					ActivityNavigator.startGroupSetting(activity, info.getGroup_id());
				}
			}
		});
		
		//根节点不绘制线，其余节点绘制从根到自己的线
		if(containsGroup(info.getGroup_id())){
			mHolder.leftRoot.setVisibility(View.GONE);
			mHolder.lineItem.setVisibility(View.GONE);
		}
		else{
			mHolder.leftRoot.setVisibility(View.VISIBLE);
			mHolder.lineItem.setVisibility(View.VISIBLE);
			
			// A recycled row still holds the previous row's guide lines, so they are removed
			// before new ones are added.
			mHolder.leftRoot.removeAllViews();
			
			LinkedList<Boolean> pathLines = getLevelLines(info);
			
			RelativeLayout.LayoutParams mParams =(RelativeLayout.LayoutParams) mHolder.leftRoot.getLayoutParams();
			// Each ancestor level takes 30dp of indent; two levels give 60dp.
			mParams.width = pathLines.size() * CommonUtils.dpToPx(30);
			mHolder.leftRoot.setLayoutParams(mParams);
			
			RelativeLayout.LayoutParams mParams2 =(RelativeLayout.LayoutParams) mHolder.verticalLine.getLayoutParams();
			// The last flag is this row's own level: as a last child its vertical line stops 20dp
			// above the bottom, otherwise it runs the full height to meet the next sibling.
			if (pathLines.getLast().booleanValue())//是末节点，修改垂直线的长度
				mParams2.bottomMargin = CommonUtils.dpToPx(20);
			else
				mParams2.bottomMargin = CommonUtils.dpToPx(0);//非末节点，保留拉伸

			mHolder.verticalLine.setLayoutParams(mParams2);
			
			// Earlier levels get a 1dp line, 9dp into their 30dp column, only where that level's
			// path node is not a last child, since a sibling further down still needs the line.
			// For flags [false, true], one line is drawn at 9dp.
			for(int i = 0;i < pathLines.size()-1;++i){
				if(!pathLines.get(i).booleanValue()){//非末节点，绘制线
					ImageView line = new ImageView(activity);
					line.setBackgroundColor(0xFFB9B9B9);
					RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(1), RelativeLayout.LayoutParams.MATCH_PARENT);
					lineParams.leftMargin = CommonUtils.dpToPx(9) + CommonUtils.dpToPx(30)*i;
					mHolder.leftRoot.addView(line, lineParams);
				}
			}
			
		}
		
		return arg1;
	}


}
