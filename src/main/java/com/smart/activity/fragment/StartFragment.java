/*
 * Lists the bot actions held by ChatDataManager, and tapping one opens its Android route through
 * Router. toggleEdit switches an edit mode in which rows slide to show a star and a drag handle.
 * Dragging the handle reorders actions through swapItems, while tapping the star only marks an
 * action for removal. Leaving edit mode drops the marked actions and, if anything was removed or
 * swapped, stores the list in ChatDataManager and sends StarAppSyncRequest. searchActions narrows
 * the shown list by title or route.
 */
package com.smart.activity.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.fortysevendeg.swipelistview.DynamicListView;
import com.smart.activity.SmartAppNewActivity;
import com.smart.base.CommonUtils;
import com.smart.base.RouteRegistry;
import com.smart.base.Router;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupChatContent.BotAction;
import com.smart.request.StarAppSyncRequest;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;
import java.util.Iterator;

public class StartFragment extends BaseFragment {
	/**
	 * 60 dp in pixels, computed once when the class loads. Rows slide by this distance between
	 * modes.
	 */
	private static final int swipeOffset = CommonUtils.dpToPx(60);

	private LayoutInflater inflater;
	private DynamicListView listView;
	/**
	 * Backing list of the adapter. swapItems and toggleEdit change it in place, and reloadActions
	 * and searchActions replace its contents.
	 */
	private ArrayList<BotAction> actions = new ArrayList<GroupChatContent.BotAction>();
	private ArrayList<BotAction> filteredActions = new ArrayList<GroupChatContent.BotAction>();

	private ActionAdapter adapter;
	/**
	 * editing is the current mode. animationDone is false for 300 ms after a toggle, so rows built
	 * then animate instead of snapping. changed records a swap or removal not yet saved.
	 */
	private boolean editing = false;
	private boolean animationDone = true;
	private boolean changed = false;

	@Override
	public void bindData(GroupsBaseActivity activity,Object obj, int position,TabFragmentAdapter pager) {
		super.bindFragment(activity,position,pager);
	}

	@Override
	public void setEditMode(boolean edit) {
		// Refills the list and sets the title area for the current editing flag, ignoring the
		// argument. It needs the adapter, so it must follow onCreateView, as it does when
		// BaseFragment calls it from onViewCreated.
		reloadActions();
		View rightImage = ((SmartAppNewActivity) hostActivity).getTitleRightImage();
		View rightText = ((SmartAppNewActivity) hostActivity).getTitleRightText();
		if(editing){
			((SmartAppNewActivity) hostActivity).suspendConnection(false);
			rightText.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.GONE);
		}else {
			((SmartAppNewActivity) hostActivity).suspendConnection(true);
			rightText.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View ret = this.inflater.inflate(R.layout.activity_start, container,false);
		initViews(ret);
		return ret;
	}

	public void reloadActions(){
		this.actions.clear();
		this.actions.addAll(ChatDataManager.getInstance().getBotActionList());
		this.adapter.notifyDataSetChanged();
	}

	private void initViews(View root){
		this.listView = (DynamicListView) root.findViewById(R.id.start_list);
		this.listView.setDragListener(new DynamicListView.DragListener() {
			@Override
			public Drawable decorateHover(Drawable drawable) {
				// 178 of 255 makes the dragged row about 70% opaque.
				drawable.setAlpha(178);
				return drawable;
			}

			@Override
			public void onDragEnd() {
				// Swaps during a drag only set dirty, so the list is refreshed once when the drag
				// ends.
				if(adapter.dirty){
					adapter.notifyDataSetChanged();
					adapter.dirty = false;
				}
			}
		});
		this.adapter = new ActionAdapter();
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this.adapter);
	}

	private class ActionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,DynamicListView.Swappable {

		public boolean dirty;

		@Override
		public int getCount() {
			return actions == null?0: actions.size();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getItem(int i) {
			return actions.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Ids come from the action's hashCode, not its position, so an item keeps its id after
			// a swap. Positions out of range give 0.
			return i >= 0 && i < getCount() ? getItem(i).hashCode() : 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			if(view == null){
				view = inflater.inflate(R.layout.listarrtay_start_item, null);
				holder = new ViewHolder();
				holder.itemRoot = (FrameLayout) view.findViewById(R.id.item_root);
				holder.favRoot = (RelativeLayout) view.findViewById(R.id.fav_root);
				holder.nameView = (TextView) view.findViewById(R.id.item_name);
				holder.typeView = (TextView) view.findViewById(R.id.item_type);
				holder.favIcon = (ImageView) view.findViewById(R.id.fav_icon);
				holder.moveIcon = (ImageView) view.findViewById(R.id.move_icon);
				holder.favContent = (RelativeLayout) view.findViewById(R.id.fav_content);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}

			final BotAction action = (BotAction) getItem(i);

			// Pressing the handle starts a drag on the next frame. Returning false leaves the
			// event to other handlers.
			holder.moveIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
						listView.post(new Runnable() {
							@Override
							public void run() {
								listView.startDrag();
							}
						});
					}
					return false;
				}
			});

			final ViewHolder clickHolder = holder;
			// Tapping the star only flips the removal mark and its icon (btn_star_blue_n when
			// marked, btn_star_blue_p otherwise); marked actions are dropped in toggleEdit.
			holder.favRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(action.isRemove()){
						clickHolder.favIcon.setImageResource(R.drawable.btn_star_blue_p);
						action.setbRemove(false);
					}else {
						clickHolder.favIcon.setImageResource(R.drawable.btn_star_blue_n);
						action.setbRemove(true);
					}
				}
			});

			if(action.isRemove()){
				holder.favIcon.setImageResource(R.drawable.btn_star_blue_n);
			}else {
				holder.favIcon.setImageResource(R.drawable.btn_star_blue_p);
			}

			// In edit mode favRoot sits at 0 and favContent is pushed right by swipeOffset, with
			// the handle shown. Otherwise favRoot is moved off to the left by swipeOffset,
			// favContent sits at 0 and the handle is hidden.
			if(editing){
				// Rows bound within 300 ms of a toggle animate. Rows bound later, for example
				// while scrolling, are placed directly.
				if(!animationDone){
					com.nineoldandroids.view.ViewPropertyAnimator.animate(holder.favRoot).translationX(0).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
						}

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
							clickHolder.moveIcon.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
						}

						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
						}
					}).start();
					com.nineoldandroids.view.ViewPropertyAnimator.animate(holder.favContent).translationX(swipeOffset).start();
				}else {
					com.nineoldandroids.view.ViewHelper.setTranslationX(holder.favRoot, 0);
					com.nineoldandroids.view.ViewHelper.setTranslationX(holder.favContent, swipeOffset);
					holder.moveIcon.setVisibility(View.VISIBLE);
				}
			}else {
				if(!animationDone){
					com.nineoldandroids.view.ViewPropertyAnimator.animate(holder.favRoot).translationX(-swipeOffset).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
							clickHolder.moveIcon.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
						}

						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
						}

						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
						}
					}).start();
					com.nineoldandroids.view.ViewPropertyAnimator.animate(holder.favContent).translationX(0).start();
				}else {
					com.nineoldandroids.view.ViewHelper.setTranslationX(holder.favRoot, -swipeOffset);
					com.nineoldandroids.view.ViewHelper.setTranslationX(holder.favContent, 0);
					holder.moveIcon.setVisibility(View.GONE);
				}
			}

			holder.nameView.setText(action.getTitle());

			// The part of the route before the first "/" picks the type title. For a route
			// "chat/room" the key is "chat", and a key missing from RouteRegistry shows an empty
			// label.
			String[] segments = action.getUrl().getAndroid().split("/");
			if(segments != null && segments.length > 0){
				String title = RouteRegistry.getInstance().getTitles().get(segments[0]);
				holder.typeView.setText(title == null ? "" : title);
			}else{
				holder.typeView.setText("");
			}

			return view;
		}

		private class ViewHolder {
			FrameLayout itemRoot;
			RelativeLayout favRoot;
			RelativeLayout favContent;
			TextView nameView;
			TextView typeView;
			ImageView favIcon;
			ImageView moveIcon;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void swapItems(int i, int i2) {
			// Out-of-range indexes are ignored. A real swap sets dirty for the refresh at drag end
			// and changed for the save on leaving edit mode.
			if(i >= 0 && i < this.getCount() && i2 >= 0 && i2 < this.getCount()){
				BotAction temp = actions.get(i);
				actions.set(i,actions.get(i2));
				actions.set(i2,temp);
				dirty = true;
				changed = true;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			BotAction action = (BotAction) this.getItem(i);
			// Opens the route in both modes.
			Router.getInstance().open(action.getUrl().getAndroid());
		}
	}


	public void toggleEdit(){
		View rightImage = ((SmartAppNewActivity) hostActivity).getTitleRightImage();
		View rightText = ((SmartAppNewActivity) hostActivity).getTitleRightText();
		this.editing = !editing;
		((SmartAppNewActivity) hostActivity).suspendConnection(!editing);
		if(!editing){
			rightText.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
			// Leaving edit mode is when marked actions are actually removed.
			Iterator<BotAction> iterator = this.actions.iterator();
			while (iterator.hasNext()){
				BotAction botAction = iterator.next();
				if(botAction.isRemove()){
					iterator.remove();
					this.changed = true;
				}
			}
			if(this.changed){
				this.changed = false;
				// Saves a copy of the list, so later changes to actions do not reach the stored
				// list, then sends the sync.
				ChatDataManager.getInstance().setBotActionList(new ArrayList<BotAction>(actions));
				new StarAppSyncRequest().execute2();
			}
		}else {
			rightText.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.GONE);
		}
		// Opens the 300 ms window in which rebuilt rows slide instead of snapping; the delayed
		// task on rightImage closes it.
		animationDone = false;
		this.adapter.notifyDataSetChanged();
		rightImage.postDelayed(new Runnable() {
			@Override
			public void run() {
				animationDone = true;
			}
		},300);
	}

	/**
	 * Always filters the full ChatDataManager list rather than the shown one, so a new query never
	 * depends on the previous one. It matches with case-sensitive String.contains on the title or
	 * the Android route.
	 */
	public void searchActions(String query){
		this.filteredActions.clear();
		if(this.actions != null){
			ArrayList<BotAction> list = new ArrayList<BotAction>();
			list.addAll(ChatDataManager.getInstance().getBotActionList());
			for(BotAction action:list){
				if(action.getTitle().contains(query) || action.getUrl().getAndroid().contains(query)){
					this.filteredActions.add(action);
				}
			}
			this.actions.clear();
			this.actions.addAll(this.filteredActions);
			this.adapter.notifyDataSetChanged();
		}
	}

}
