/*
 * Lets the user edit two member lists for a job, owners and followers, plus a visibility value,
 * and hand them back to the caller. onCreate reads both lists, the group id and the visibility
 * from the launching intent. It then draws each list as a five-column avatar grid that ends in an
 * add tile. Tapping an avatar offers to remove it from its list. Tapping an add tile opens the
 * group user picker, whose result replaces the matching list in onActivityResult and redraws it.
 * The result stays RESULT_CANCELED unless the right title button runs buildResultIntent before
 * finishing.
 */
package com.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils2;
import com.smart.content.GroupInfoContent;

import java.util.ArrayList;

public class JobAddOwerOrWatcherActivity extends GroupsBaseActivity {

	/**
	 * Number of columns per grid row; it sets the avatar width and decides the row and column of
	 * every tile.
	 */
	private static final int MEMBERS_PER_ROW = 5;
	
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private TextView leftText;
	private TextView rightText;
	private RelativeLayout ownerRoot;
	private RelativeLayout watcherRoot;
	private RelativeLayout visibleRoot;
	private ImageView visibleImage;
	/**
	 * Pixel edge of each square avatar. It is zero until onCreate computes it, so the grids must
	 * not be drawn before that.
	 */
	private int avatarSize = 0;
	/**
	 * Extra height per grid cell below the avatar, which holds the name label; the vertical gap in
	 * topMargin uses the same 30 dp.
	 */
	private int rowSpacing = CommonUtils.dpToPx(30.0F);
	
	/**
	 * Neither list is null after onCreate, because a missing extra becomes an empty list. The
	 * remove dialog edits them in place, and picker results replace them whole.
	 */
	private ArrayList<GroupInfoContent.GroupUser> owners;
	private ArrayList<GroupInfoContent.GroupUser> followers;
	/**
	 * Group id from the intent. When it is empty the visibility row is hidden; it is also passed
	 * on to the user picker.
	 */
	private String groupId22;
	/**
	 * Holds "group_all" or "owner_only" once toggled. It is returned under INTENT_JOB_VISIBLE_KEY
	 * and passed to the picker.
	 */
	private String visibility;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_add_owner_and_watcher);
		groupId22 = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		owners = getIntent().getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
		visibility = getIntent().getStringExtra("INTENT_JOB_VISIBLE_KEY");
		if (null == owners) owners = new ArrayList<GroupInfoContent.GroupUser>();
		followers = getIntent().getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
		if (null == followers) followers = new ArrayList<GroupInfoContent.GroupUser>();
		
		// Views must be bound before avatarSize is derived and the grids are drawn, because the
		// refresh methods write into ownerRoot and watcherRoot.
		setupViews();	
		
		// Splits the width that CommonUtils returns for a 60 dp inset across five columns; if it
		// returns 900 px, each avatar is 180 px.
		avatarSize = CommonUtils.getScreenWidthMinusDp(this, 60) / MEMBERS_PER_ROW;
		refreshOwners();
		refreshFollowers();
		updateVisibility();
		// Default result, so leaving through the left button or the back key reports no change;
		// only the right button replaces it.
		setResult(RESULT_CANCELED);
	}
	
	private void setupViews(){
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});
		
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				buildResultIntent();
				finish();
			}

		});
		
		leftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("指定责任人");
		
		rightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("确定");
		
		ownerRoot = (RelativeLayout)findViewById(R.id.task_owner_root);
		watcherRoot = (RelativeLayout)findViewById(R.id.task_watcher_root);
		visibleRoot = (RelativeLayout)findViewById(R.id.task_visible_root);
		visibleImage = (ImageView)findViewById(R.id.task_visible_img);
		visibleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between the two values. Any value other than "group_all" becomes
				// "group_all".
				String new_visible = "";
				if (visibility.equals("group_all"))
					new_visible = "owner_only";
				else
					new_visible = "group_all";
				visibility = new_visible;
				updateVisibility();
			}
		});
	}
	
	private void buildResultIntent(){
		Intent it = new Intent();
		it.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", owners);
		it.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", followers);
		it.putExtra("INTENT_JOB_VISIBLE_KEY", visibility);
		// Uses result code 3 and returns both lists and the visibility under the same keys that
		// launched this screen.
		setResult(3, it);
	}
	
	
	@Override
	public void onUserChanged(boolean found) {
		
	}

	private void updateVisibility() {
		// An empty group id hides the whole visibility row. Otherwise the image shows the current
		// value, with android_button_disable for "group_all".
		if (groupId22.equals("")) {
			visibleRoot.setVisibility( View.GONE);
		} else {
			if (visibility.equals("group_all")) {
				visibleImage.setImageResource(R.drawable.android_button_disable);
			} else {
				visibleImage.setImageResource(R.drawable.android_button_enable);
			}
		}
	}
	
	/**
	 * Rebuilds the owner grid from scratch: it clears old tiles, resizes the container to fit,
	 * then lays out one tile per owner followed by the add tile.
	 */
	private void refreshOwners(){
		ownerRoot.removeAllViews();
		// Counts one extra cell for the add tile. rows is the ceiling of cells over five: 4 owners
		// need 5 cells and 1 row, while 5 owners need 6 cells and 2 rows.
		int visiableCount = owners.size() + 1;
		int rows = visiableCount / MEMBERS_PER_ROW;
		if (visiableCount % MEMBERS_PER_ROW != 0)
			rows ++;
		
		LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams)ownerRoot.getLayoutParams();
		// Each row is an avatar plus its label spacing, with 10 dp of padding at the bottom. The
		// cast holds only while the container's parent is a LinearLayout.
		rlp.height = rows * (avatarSize + rowSpacing) + CommonUtils.dpToPx(10.0F);
		ownerRoot.setLayoutParams(rlp);
		for (int i = 0; i < owners.size(); i ++){
			int left = i % MEMBERS_PER_ROW;
			int row = i / MEMBERS_PER_ROW;
			addMemberView(ownerRoot, owners.get(i), left, row, true);
		}
		// The add tile takes the slot right after the last owner; with 7 owners it lands in column
		// 2 of row 1.
		addAddButton(ownerRoot, owners.size() % MEMBERS_PER_ROW,
				owners.size() / MEMBERS_PER_ROW, true); 
		
	}

	/**
	 * Same layout as refreshOwners, applied to the follower grid with isOwner false so taps act on
	 * the follower list.
	 */
	private void refreshFollowers(){
		watcherRoot.removeAllViews();
		int visiableCount = followers.size() + 1;
		int rows = visiableCount / MEMBERS_PER_ROW;
		if (visiableCount % MEMBERS_PER_ROW != 0)
			rows ++;
		LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams)watcherRoot.getLayoutParams();
		rlp.height = rows * (avatarSize + rowSpacing) + CommonUtils.dpToPx(10.0F);
		watcherRoot.setLayoutParams(rlp);
		
		for (int i = 0; i < followers.size(); i ++){
			int left = i % MEMBERS_PER_ROW;
			int row = i / MEMBERS_PER_ROW;
			addMemberView(watcherRoot, followers.get(i), left, row, false);
		}
		
		addAddButton(watcherRoot, followers.size() % MEMBERS_PER_ROW,
				followers.size() / MEMBERS_PER_ROW, false); 
		
	}
	
	/**
	 * Inflates one member tile and makes its avatar square. It loads the avatar image with a
	 * transparent placeholder and places the tile by absolute margins inside the RelativeLayout
	 * root.
	 */
	private void addMemberView(ViewGroup root, final GroupInfoContent.GroupUser mem, int left, int line, final boolean isOwner){
		View vv = this.getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null);
		ImageView imageView = (ImageView) vv.findViewById(R.id.member_avatar);
        TextView textView = (TextView) vv.findViewById(R.id.member_name);
        
        textView.setTextColor(0xFF555555);
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
      	lp.width = avatarSize;
      	lp.height = avatarSize;
      	imageView.setLayoutParams(lp);
        
        
            ImageLoader.getInstance().displayImage(mem.getAvatar(), imageView, DefaultBitmaps.getTransparent(), this.resourceHolder);
        
        textView.setText(mem.getNickname());
        
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(avatarSize, avatarSize + rowSpacing);
        // The column offset includes a 10 dp gap before every column. With 180 px avatars and 10
        // dp equal to 30 px, column 2 starts at 360 + 90 = 450 px.
        rlp.leftMargin = avatarSize * left + CommonUtils.dpToPx(10.0F) * (left + 1);
        // Rows stack at avatar height plus 30 dp, which matches the cell height avatarSize +
        // rowSpacing.
        rlp.topMargin = avatarSize * line + CommonUtils.dpToPx(30.0F) * line;
        
        root.addView(vv, rlp);
        
        vv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mem and isOwner are captured for each tile, so the dialog acts on this user and
				// on the list the tile was drawn from.
				showRemoveDialog(mem, isOwner);
			}
        	
        });
	}
	
	/**
	 * Builds the trailing add tile with the same sizing and placement as a member tile. It is
	 * labelled and wired for either the owner picker or the follower picker.
	 */
	private void addAddButton(ViewGroup root, int left, int line, boolean isOwner){
		View vv = this.getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null);
		vv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
			
		});
		
        
        ImageView imageView = (ImageView) vv.findViewById(R.id.member_avatar);
        imageView.setImageResource(R.drawable.avatar_new);
        TextView textView = (TextView) vv.findViewById(R.id.member_name);
        
        textView.setTextColor(0xFF555555);
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
      	lp.width = avatarSize;
      	lp.height = avatarSize;
      	imageView.setLayoutParams(lp);
      	
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(avatarSize, avatarSize + rowSpacing);
        rlp.leftMargin = avatarSize * left + CommonUtils.dpToPx(10.0F) * (left + 1);
        rlp.topMargin = avatarSize * line + CommonUtils.dpToPx(30.0F) * line;
        
        root.addView(vv, rlp);
        
        if (isOwner){
        	vv.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				// Opens the picker with request code 5, the group id, the current visibility
    				// and the current owners; the picked list comes back through onActivityResult.
    				ActivityNavigator.startSelectGroupUser(JobAddOwerOrWatcherActivity.this, 5,
    						groupId22, "", "", visibility, "", "", "", "", "", "", "", "", owners);
    			}
            	
            });
        	textView.setText("责任人");
        }else{
        	textView.setText("关注人");
        	vv.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				// Opens the follower picker with request code 11, seeded with the current
    				// followers.
    				ActivityNavigator.startSelectGroupUser(JobAddOwerOrWatcherActivity.this, 11,
    						groupId22, "", "", visibility, "", "", "", "", "", "", "", "", followers);
    			}
            	
            });
        }
        
        
	}
	
	/**
	 * Returns true only when an owner's user id equals the id of GroupsBaseActivity.currentUser;
	 * an empty owner list gives false.
	 */
	public boolean restoreConnection() {
		if (null != owners){
			for (GroupInfoContent.GroupUser user : owners){
				if (user.getUser_id().equals(GroupsBaseActivity.currentUser.getId()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Offers a removal entry worded for the tile's list plus a cancel entry. The chosen label is
	 * matched by its text, so cancel matches neither branch and changes nothing.
	 */
	public void showRemoveDialog(final GroupInfoContent.GroupUser user, final boolean isOwner){
		ArrayList<String> choices = new ArrayList<String>();
		if (isOwner)
			choices.add("从责任人中移除");
		else
			choices.add("从关注人中移除");
		choices.add("取消");
		final CharSequence[] items = choices.toArray(new CharSequence[choices.size()]);
		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final CharSequence selected = items[which];
				if (selected.equals("从责任人中移除")){
					// Redraws right after the removal so the grid height and the add tile position
					// follow the shorter list.
					owners.remove(user);
					refreshOwners();
				}else if (selected.equals("从关注人中移除")){
					followers.remove(user);
					refreshFollowers();
				}
			}
			
		});
		
		builder.create().show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the result code is checked, not the request code. Code 3 carries an owner list and
		// 48 a follower list; a missing list leaves the current one in place.
		if (resultCode == 3){
			ArrayList<GroupInfoContent.GroupUser> all_owners = data
					.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");

			if (null != all_owners) {
				owners = all_owners;
				refreshOwners();
			}
		}else if (resultCode == 48){
			ArrayList<GroupInfoContent.GroupUser> all_follows = data
					.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");

			if (null != all_follows) {
				followers = all_follows;
				refreshFollowers();
			}
		}
		
	}
}
