/*
 * Drives the organization manager screen: restoreConnection binds the layout's rows and buttons to
 * click handlers, and refreshInfo fills them from currentUser's company info whenever the user
 * changes, a "system" group chat event arrives, or a manager is removed. Each server action
 * (remove manager, disband, rename, invite toggle, logo upload, coupon lookup and use) runs as an
 * AsyncTask on BaseRequest.executor. Each task shows a progress dialog, calls ServerApi off the UI
 * thread, and on success updates currentUser, saves it through UserSession.refreshSavedUser and
 * redraws the affected views. The logo flow chains activity results: a gallery pick (11) or a
 * camera shot (8) goes to cropping (12), and the crop result starts the upload. The manager grid
 * is rebuilt from scratch by suspendConnection, which places fixed 70x90 dp cells by computed
 * margins.
 */
package com.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.IKanApplication;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;
import com.smart.base.ActivityNavigator;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.DialogUtils;
import com.smart.base.DialogUtils2;
import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.GroupChatContent;
import com.smart.content.GroupInfoContent.GroupInfo;
import com.smart.content.GroupInfoContent.GroupUser;
import com.smart.content.OrganizationInfoContent;
import com.smart.content.UploadFileResultContent;
import com.smart.content.VoucherInfoContent;
import com.smart.content.VoucherInfoContent.VoucherContent;
import com.smart.net.ServerApi;
import com.smart.request.BaseRequest;
import com.smart.service.ChatDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Most state shown here is read from the inherited currentUser; this class keeps only view
 * references, the camera path and the grid gap.
 */
public class OrganizationManageActivity extends GroupsBaseActivity {

	private LinearLayout		titleLeftButton;
	private TextView			titleLeftText;

	private TextView			payState;
	private Button				payButton;

	private RelativeLayout		nameRoot;
	private TextView			nameText;

	private RelativeLayout		picRoot;
	private ImageView			picImage;
	private RelativeLayout		managerPeopleRoot;

	private RelativeLayout		manageRoot;
	private RelativeLayout		addGroupRoot;
	private RelativeLayout		addUserRoot;
	private Button				disbandButton;
	private RelativeLayout		couponRoot;
	private RelativeLayout		agentRoot;
	private TextView			agentName;

	private TextView			crmPayState;
	private Button				crmPayButton;
	private RelativeLayout		baseFunctionRoot;
	private RelativeLayout		crmFunctionRoot;
	private RelativeLayout		crmSettingRoot;

	private RelativeLayout		inviteEnableRoot;
	private RelativeLayout		msgSettingRoot;
	private ImageView			inviteEnableImg;
	private TextView			inviteHint;

	/**
	 * Target file for the camera; onActivityResult rebuilds the same cache path rather than
	 * trusting this field, so it still works if the activity was recreated while the camera was
	 * open.
	 */
	private String				photoPath;
	/**
	 * Horizontal gap in pixels between grid cells. suspendConnection recomputes it from the screen
	 * width before placing any cell, and the three add* methods read it for their left margins, so
	 * it must be set before they run.
	 */
	private int					memberGap	= CommonUtils.dpToPx(4);

	/**
	 * The success flag is ignored; the screen is redrawn from currentUser either way.
	 */
	@Override
	public void onUserChanged(boolean isSuccess) {
		refreshInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organization_manage);

		// Only finds views and wires listeners; no company data is shown until refreshInfo runs.
		restoreConnection();
	}

	// 初始化
	public void restoreConnection() {
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("");
		
		payState = (TextView) findViewById(R.id.organization_pay_state);
		payButton = (Button) findViewById(R.id.organization_pay_btn);
		payButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityNavigator.startPayment(OrganizationManageActivity.this,"");
			}
		});

		nameRoot = (RelativeLayout) findViewById(R.id.organization_name_root);
		nameRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		nameText = (TextView) findViewById(R.id.organization_name);

		picRoot = (RelativeLayout) findViewById(R.id.organization_pic_root);
		picRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPicSourceDialog();
			}
		});
		picImage = (ImageView) findViewById(R.id.organization_pic);
		managerPeopleRoot = (RelativeLayout) findViewById(R.id.organization_manager_people_root);

		manageRoot = (RelativeLayout) findViewById(R.id.organization_manage_root);
		manageRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the organization chooser with mode 7; addAddButton and the CRM button use
				// the same navigator with modes 6 and 15.
				ActivityNavigator.startChooseOrganization(OrganizationManageActivity.this, 7, "", null);
			}
		});

		addGroupRoot = (RelativeLayout) findViewById(R.id.organization_add_group_root);
		addGroupRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startCreateDepartment(OrganizationManageActivity.this, "");
			}
		});

		addUserRoot = (RelativeLayout) findViewById(R.id.organization_add_user_root);
		addUserRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startAddMemberToOrganization(OrganizationManageActivity.this, false, false);
			}
		});
		
		disbandButton = (Button) findViewById(R.id.organization_disband_btn);
		disbandButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDisbandDialog();
			}
		});

		// Each link of the chain is null-checked before the comparison, so a user without company
		// info keeps the disband button visible.
		if(currentUser!=null && currentUser.getCom_info()!=null && currentUser.getCom_info().getShow_id()!=null && currentUser.getCom_info().getShow_id().equals("")){
			disbandButton.setVisibility(View.GONE);
		}
		
		couponRoot = (RelativeLayout) findViewById(R.id.organization_coupon_root);
		couponRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCouponOptions();
			}
		});
		
		agentRoot = (RelativeLayout) findViewById(R.id.organization_set_agent_root);
		agentRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no agent, or an agent whose code is empty, the search screen opens;
				// otherwise the existing agent is passed to the info screen.
				if(currentUser.getCom_info().getAgent()==null || currentUser.getCom_info().getAgent().getCode().equals("")) {
					ActivityNavigator.startSettingAgentSearch(OrganizationManageActivity.this);
					return;
				}else{
					ActivityNavigator.startSettingAgentInfo(OrganizationManageActivity.this, currentUser.getCom_info().getAgent());
				}
			}
		});
		agentName = (TextView) findViewById(R.id.agent_name);
		// The label is only overwritten when an agent with a non-empty title exists; otherwise it
		// keeps the layout's text. refreshInfo repeats this check.
		if (currentUser.getCom_info().getAgent()!=null && !currentUser.getCom_info().getAgent().getTitle().equals("")) {
			agentName.setText(currentUser.getCom_info().getAgent().getTitle());
		}
		
		crmPayState = (TextView) findViewById(R.id.organization_crm_pay_state);
		crmPayButton = (Button) findViewById(R.id.organization_crm_pay_btn);
		baseFunctionRoot = (RelativeLayout) findViewById(R.id.organization_base_function_root);
		baseFunctionRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startBaseFunctionIntro(OrganizationManageActivity.this);
			}
		});
		crmFunctionRoot = (RelativeLayout) findViewById(R.id.organization_crm_function_root);
		crmFunctionRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startCrmFunctionIntro(OrganizationManageActivity.this);
			}
		});
		crmSettingRoot = (RelativeLayout) findViewById(R.id.organization_crm_setting_root);
		crmSettingRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startCrmSetting(OrganizationManageActivity.this);
			}
		});
		
		inviteEnableRoot = (RelativeLayout) findViewById(R.id.organization_invite_enable_root);
		inviteEnableRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the Boolean that refreshInviteState stored as the switch's tag, so
				// refreshInviteState must have run before the first click.
				boolean currentState=(Boolean) inviteEnableImg.getTag();
				
				// Requests the opposite state; the switch image only changes after the server
				// confirms, in InviteToggleTask.onPostExecute.
				new InviteToggleTask(!currentState).executeOnExecutor(BaseRequest.executor);
			}
		});
		
		msgSettingRoot = (RelativeLayout) findViewById(R.id.organization_msg_setting_root);
		msgSettingRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startSettingMessage(OrganizationManageActivity.this);
			}
		});
		
		inviteHint=(TextView) findViewById(R.id.organization_invite_hint);
		inviteEnableImg = (ImageView) findViewById(R.id.organization_invite_enable_img);
	}

	/**
	 * Redraws every data-driven part of the screen. It closes the screen once the current user is
	 * no longer an organization manager, for example after removing themselves through
	 * RemoveManagerTask.
	 */
	private void refreshInfo() {
		if (!currentUser.isOrganizationManager()) {
			this.finish();
			return;
		}

		nameText.setText(currentUser.getCom_info().getCompany_name());
		ImageLoader.getInstance().displayImage(currentUser.getCom_info().getCompany_logo(), picImage, DefaultBitmaps.getCompanyIcon(), resourceHolder);

		// Rebuilds the manager grid in normal mode, so any delete mode the user had switched on is
		// reset on each refresh.
		suspendConnection(false);
		
		// There are three display cases: an empty paid time shows the free-tier text in grey; a
		// paid time with a valid professional plan shows that time in grey; otherwise the text is
		// cleared and drawn in red-orange.
		if (currentUser.getCom_info().getPayed_time().equals("")) {
			payState.setText("5人(含5人)以下免费");
			payState.setTextColor(0xffb7b7b7);
		} else {
			if (CommonUtils.isProfessionalValid()) {
				payState.setText(""+currentUser.getCom_info().getPayed_time());
				payState.setTextColor(0xffb7b7b7);
			} else {
				payState.setText("");
				payState.setTextColor(0xfffb5130);
			}
		}
		
		if (currentUser.getCom_info().getAgent()!=null && !currentUser.getCom_info().getAgent().getTitle().equals("")) {
			agentName.setText(currentUser.getCom_info().getAgent().getTitle());
		}
		
		// The CRM row also has two modes. If the module is initialized, it shows the CRM paid time
		// (grey when valid, red-orange when not) and the button opens payment. If not, the button
		// opens the chooser in mode 15. The listener is replaced on every refresh, so only the
		// latest one is active.
		if (CommonUtils.hasCrmModuleInitialized()) {
			if (CommonUtils.isCrmValid()) {
				crmPayState.setText(""+currentUser.getCom_info().getModule_crm().getPayed_time());
				crmPayState.setTextColor(0xffb7b7b7);
			} else {
				crmPayState.setText("");
				crmPayState.setTextColor(0xfffb5130);
			}
			
			crmPayButton.setText("");
			crmPayButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ActivityNavigator.startPayment(OrganizationManageActivity.this,"");
				}
			});
		} else {
			crmPayState.setText("");
			crmPayState.setTextColor(0xff333333);
			
			crmPayButton.setText("");
			crmPayButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ActivityNavigator.startChooseOrganization(OrganizationManageActivity.this, 15, "", null);
				}
			});
		}
		
		refreshInviteState();
	}

	/**
	 * Builds the manager grid in managerPeopleRoot: one cell per known manager, then an add cell
	 * while fewer than 6 managers exist, then a remove cell when more than one exists. When
	 * deleteState is true, manager cells show a delete badge and clicking a cell asks to remove
	 * that manager.
	 */
	public void suspendConnection(boolean deleteState) {
		ArrayList<String> managerIds = currentUser.getCom_info().getManagers();

		managerPeopleRoot.removeAllViews();

		// A null manager list is treated as zero managers.
		int count = (managerIds != null) ? managerIds.size() : 0; // 实际管理员人数
		// Cell count example: 3 managers give 3 + 1 (remove) + 1 (add) = 5 cells; 6 managers give
		// 7, with no add cell; 1 manager gives 2; 0 managers give 1, the add cell alone.
		int itemCount = (count > 1) ? (count + 1) : count; // 管理员人数(有删除按钮的话，人数就加1)
		itemCount = (count < 6) ? (itemCount + 1) : itemCount; // 人数(有添加按钮，人数就加1)

		// Columns are the number of 70 dp cells that fit the screen width, reduced by one when the
		// remainder cannot hold a 4 dp gap at each side of every cell. Example for 360 dp: 5 cells
		// use 350 dp and leave 10 dp, which is less than 6 x 4 = 24 dp, so 4 columns remain and
		// memberGap = (360 - 280) / 5 = 16 dp.
		int rowCount = CommonUtils.getScreenWidthMinusDp(this, 0) / CommonUtils.dpToPx(70); // 每行的TEMPID个数
		if (CommonUtils.getScreenWidthMinusDp(this, 0) - CommonUtils.dpToPx(70) * rowCount < (rowCount + 1) * CommonUtils.dpToPx(4)) {
			rowCount--;
		}
		memberGap = (CommonUtils.getScreenWidthMinusDp(this, 0) - CommonUtils.dpToPx(70) * rowCount) / (rowCount + 1); // 两个TEMP之间的空隙

		// Rows are the ceiling of cells / columns, with at least one row for an empty list.
		// Example: 5 cells in 4 columns gives 1 row plus 1 for the remainder, so the container
		// height is 2 x 90 dp = 180 dp.
		int vCount = (count > 0) ? (itemCount / rowCount) : (1); // 行数
		if (count > 0 && (itemCount % rowCount != 0)) {
			vCount++;
		}

		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) managerPeopleRoot.getLayoutParams();
		params.height = vCount * CommonUtils.dpToPx(90);
		managerPeopleRoot.setLayoutParams(params);

		// A manager id that ChatDataManager cannot resolve is skipped, but its index is still
		// used, so its slot stays empty instead of being filled by the next cell.
		for (int i = 0; i < count; i++) {
			final GroupUser user = ChatDataManager.getInstance().getGroupUser(managerIds.get(i));
			if (user != null) {
				addManagerItem(managerPeopleRoot, user, i % rowCount, i / rowCount, deleteState);
			}
		}

		// Extra cells continue the index after the managers, add cell before remove cell. Example
		// with 3 managers and 4 columns: the add cell goes to column 3 of row 0 and the remove
		// cell to column 0 of row 1.
		int extraIndex = count; // 添加和删除按钮的索引

		if (count < 6) {
			addAddButton(managerPeopleRoot, extraIndex % rowCount, extraIndex / rowCount);
			extraIndex++;
		}
		if (count > 1) {
			addRemoveButton(managerPeopleRoot, extraIndex % rowCount, extraIndex / rowCount, deleteState);
		}
	}

	/**
	 * The remove cell does not delete anything itself; it rebuilds the grid with the opposite
	 * deleteState, so repeated clicks switch delete mode on and off.
	 */
	private void addRemoveButton(ViewGroup temps, int index, int level, final boolean deleteState) {
		View view = this.getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.icon_delete_member);
		((TextView) view.findViewById(R.id.text)).setText("");
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				suspendConnection(!deleteState);
			}
		});

		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
		// Left margin is index cell widths plus index + 1 gaps, so there is a gap before the first
		// column. Example: column 2 with a 16 dp gap gives 140 + 48 = 188 dp. Top margin stacks
		// rows at 90 dp each.
		params.leftMargin = CommonUtils.dpToPx(70) * index + memberGap * (index + 1);
		params.topMargin = CommonUtils.dpToPx(90) * level;

		temps.addView(view, params);
	}

	/**
	 * Same cell layout as the remove cell; a click opens the organization chooser in mode 6
	 * instead of changing the grid.
	 */
	private void addAddButton(ViewGroup temps, int index, int level) {
		View view = this.getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);
		((TextView) view.findViewById(R.id.text)).setText("");
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityNavigator.startChooseOrganization(OrganizationManageActivity.this, 6, "", null);
			}
		});

		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
		params.leftMargin = CommonUtils.dpToPx(70) * index + memberGap * (index + 1);
		params.topMargin = CommonUtils.dpToPx(90) * level;

		temps.addView(view, params);
	}

	/**
	 * Lays out one manager cell at the given column and row. The click action depends on
	 * deleteState: in delete mode it asks to remove the manager, otherwise it opens the user's
	 * profile.
	 */
	private void addManagerItem(ViewGroup temps, final GroupUser user, int index, int level, final boolean deleteState) {
		View view = this.getLayoutInflater().inflate(R.layout.temp_chat_person_item, null);
		// This empty listener is always replaced by one of the two branches below.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		ImageView imageIcon = (ImageView) view.findViewById(R.id.temp_chat_person_image);
		ImageView imageDelete = (ImageView) view.findViewById(R.id.temp_chat_person_delete);
		TextView text = (TextView) view.findViewById(R.id.temp_chat_person_name);

		if (deleteState) {
			imageDelete.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showRemoveManagerDialog(user);
				}
			});
		} else {
			imageDelete.setVisibility(View.INVISIBLE);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityNavigator.startUserInfo(OrganizationManageActivity.this, user);
				}
			});
		}
		// Avatars load with a transparent placeholder, while the company logo in refreshInfo uses
		// the company icon as its default.
		ImageLoader.getInstance().displayImage(user.getAvatar(), imageIcon, DefaultBitmaps.getTransparent(), resourceHolder);
		text.setText(user.getNickname());

		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(CommonUtils.dpToPx(70), CommonUtils.dpToPx(90));
		params.leftMargin = CommonUtils.dpToPx(70) * index + memberGap * (index + 1);
		params.topMargin = CommonUtils.dpToPx(90) * level;

		temps.addView(view, params);
	}
	
	/**
	 * Invitations count as disabled only when ext_config exists and can_invite is exactly "0". A
	 * missing config or any other value shows the enabled switch. The Boolean tag stored here is
	 * what the switch's click handler inverts.
	 */
	private void refreshInviteState() {
		if (currentUser.getCom_info()!=null && currentUser.getCom_info().getExt_config()!= null && currentUser.getCom_info().getExt_config().getCan_invite().equals("0")) {
			inviteEnableImg.setImageResource(R.drawable.android_button_disable);
			inviteEnableImg.setTag(new Boolean(false));
			inviteHint.setText("仅管理员可以邀请成员加入");
		} else {
			inviteEnableImg.setImageResource(R.drawable.android_button_enable);
			inviteEnableImg.setTag(new Boolean(true));
			inviteHint.setText("");
		}
	}
	
	/**
	 * The dialog title is built from the manager's nickname; confirming sends that user's id to
	 * RemoveManagerTask, and cancelling does nothing.
	 */
	private void showRemoveManagerDialog(final GroupUser user) {
		AlertDialog.Builder alertDialog = DialogUtils2.createTitledDialog(OrganizationManageActivity.this, "" + user.getNickname() + "");

		alertDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new RemoveManagerTask(user.getUser_id()).executeOnExecutor(BaseRequest.executor);
			}
		});
		alertDialog.setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.create().show();
	}

	/**
	 * Disbanding only starts after the positive button is pressed; the negative button just closes
	 * the dialog.
	 */
	private void showDisbandDialog() {
		AlertDialog.Builder alertDialog = DialogUtils2.createTitledDialog(OrganizationManageActivity.this, "");

		alertDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new DisbandOrganizationTask().executeOnExecutor(BaseRequest.executor);
			}
		});
		alertDialog.setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.create().show();
	}
	
	/**
	 * Input is trimmed first. A blank name shows a toast; a non-blank name is sent only if
	 * CommonUtils.isValidCompanyName accepts it. Because AlertDialog buttons dismiss the dialog,
	 * the user must reopen it to try again.
	 */
	private void showRenameDialog(){
		AlertDialog.Builder alter = DialogUtils2.createTitledDialog(this, "");
		View inputDlg=DialogUtils2.createTextEntryView(this);
		alter.setView(inputDlg);
		
		final EditText edit =(EditText) inputDlg.findViewById(R.id.dialog_edit);

		alter.setPositiveButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String name = edit.getText().toString().trim();
				if ("".equals(name)) {
					CommonUtils.showToast("请输入新的名称", 10);
				} else if (CommonUtils.isValidCompanyName(name)) {
					CommonUtils.hideKeyboard(OrganizationManageActivity.this, edit);
					new RenameOrganizationTask(name).executeOnExecutor(BaseRequest.executor);
				}
			}
		});

		alter.setNegativeButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtils.hideKeyboard(OrganizationManageActivity.this, edit);
			}
		});
		
        alter.show();
		// Called after show() so the EditText is attached when the keyboard is requested.
		CommonUtils.showKeyboardDelayed(this, edit);
	}

	/**
	 * When the CRM module is initialized, the user picks a coupon kind from a list and the
	 * matching setLabel call follows. Without CRM, setLabel is called directly with a single type.
	 */
	private void showCouponOptions() {
		if (CommonUtils.hasCrmModuleInitialized()) {
			ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			items.add("");
			items.add("");
			items.add("");
			final CharSequence[] options = items.toArray(new CharSequence[items.size()]);

			AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
			builder.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					if (options[item].equals("")) {
						setLabel("");
					} else if (options[item].equals("")) {
						setLabel("");
					}
				}
			});
			builder.setTitle("");

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			setLabel("");
		}
	}
	
	/**
	 * For the coupon type tested here, if ChatDataManager counts 5 or fewer group users, an
	 * information dialog is shown instead of the code entry. Any other case opens a code entry
	 * dialog whose confirm starts VoucherInfoTask with the trimmed code and this couponType.
	 */
	private void setLabel(final String couponType) {
		if(couponType.equals("") && ChatDataManager.getInstance().countAllGroupUsers()<=5){
			DialogUtils2.createTitledDialog(this, null).setMessage("5人(含5人)以下免费,不需要使用优惠券").setPositiveButton("", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
		}else{
			AlertDialog.Builder alter = DialogUtils2.createTitledDialog(this, "");
			View inputDlg=DialogUtils2.createTextEntryView(this);
			alter.setView(inputDlg);
			
			final EditText edit =(EditText) inputDlg.findViewById(R.id.dialog_edit);
			edit.setHint("");
			
			alter.setPositiveButton("", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String text = edit.getText().toString().trim();
					// A blank code only shows a toast; no request is made.
					if ("".equals(text)) {
						CommonUtils.showToast("", 10);
					} else {
						CommonUtils.hideKeyboard(OrganizationManageActivity.this, edit);
						new VoucherInfoTask(text, couponType).executeOnExecutor(BaseRequest.executor);
					}
				}
			});

			alter.setNegativeButton("", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CommonUtils.hideKeyboard(OrganizationManageActivity.this, edit);
				}
			});
			
	        alter.show();
			CommonUtils.showKeyboardDelayed(this, edit);
		}
	}
	
	/**
	 * Second step of coupon use: VoucherInfoTask passes the fee and added days from the server.
	 * The text names either the professional plan or the CRM module depending on couponType, and
	 * confirming redeems the same code and type through CouponUseTask.
	 */
	private void showCouponConfirm(final String code,String prize,String days,final String couponType){
		String tips="本优惠券价值"+prize+"";
		String message=couponType.equals("")?(tips+"将使你的专业版有效期延长"+days+""):(tips+"将使你的CRM模块有效期延长"+days+"");
		DialogUtils2.createTitledDialog(this, message).setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new CouponUseTask(code, couponType).executeOnExecutor(BaseRequest.executor);
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	/**
	 * Only group chat content of type "system" triggers a redraw, since company changes may arrive
	 * that way. Every event is still passed to the base class, and its result is returned.
	 */
	@Override
	public boolean onCustomEvent(Object data) {
		if (data instanceof GroupChatContent) {
			GroupChatContent content = (GroupChatContent) data;
			if (content != null && content.getType().equals("system")) {
				refreshInfo();
			}
		}
		
		return super.onCustomEvent(data);
	}
	
	/**
	 * Offers the logo sources; the chosen option leads to takePhoto (camera, result 8) or
	 * openGallery (photo selector, result 11).
	 */
	public void showPicSourceDialog() {
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("");
		items.add("");
		items.add("");
		final CharSequence[] options = items.toArray(new CharSequence[items.size()]);

		AlertDialog.Builder builder = DialogUtils2.createTitledDialog(this, "");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				if (options[item].equals("")) {
					OrganizationManageActivity.this.takePhoto();
				} else if (options[item].equals("")) {
					openGallery();
				}
			}
		});
		builder.setTitle("");

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void openGallery() {
		ActivityNavigator.startPhotoSelector(this, true);
	}

	/**
	 * The camera writes straight into a fixed cache file; request code 8 is handled in
	 * onActivityResult, which rotates the file before cropping.
	 */
	public void takePhoto() {
		photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}

	/**
	 * Chains the logo selection steps by request code, ignoring any result that is not RESULT_OK.
	 * Code 11: the first path in the "key_photos" list is sent to cropping. Code 12: the fixed
	 * cache file is uploaded. Code 8: the camera file is prepared, then sent to cropping.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int request, int response, Intent data) {
		super.onActivityResult(request, response, data);

		ArrayList<String> picPaths = new ArrayList<String>();

		if (request == 11 && response == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			List<String> selectedPhotos = (List<String>) extras.getSerializable("key_photos");

			// Only the first selected photo is used; cropping reports back with code 12.
			ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(selectedPhotos.get(0))), 12);
		} else if (request == 12 && response == Activity.RESULT_OK) {
			if (data != null) {
				// Uploads from the fixed cache path, not from the returned Intent, and only when
				// the crop result carries an Intent.
				photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
				new UploadLogoTask(photoPath).executeOnExecutor(BaseRequest.executor);
			}
		} else if (request == 8 && response == Activity.RESULT_OK) {
			photoPath = CommonUtils.buildCacheDataPath("tmpUpload.jpg");
			picPaths.add(photoPath);

			// The photo is decoded scaled, and only rewritten when EXIF reports a rotation, so the
			// cropper receives an upright image.
			Bitmap bitmap = CommonUtils.decodeScaledBitmap1024(photoPath);
			int rotation = CommonUtils.getExifRotation(photoPath);
			if (rotation != 0) {
				Bitmap newBitmap = CommonUtils.rotateBitmap(rotation, bitmap);
				CommonUtils.saveBitmapAsJpeg(photoPath, newBitmap);
			}
			// Registers the file with the media scanner before cropping, in both the rotated and
			// unrotated cases.
			CommonUtils.scanMediaFile(this, photoPath);

			ActivityNavigator.startCropAvatar(this, Uri.fromFile(new File(photoPath)), 12);
		}
	}

	/**
	 * Revokes a user's manager role with the "cancel" action. On success it removes the id from
	 * currentUser, saves the user and calls refreshInfo. That refresh closes the screen when the
	 * removed manager was the current user.
	 */
	private class RemoveManagerTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog	dialog;
		private String			userId;
		private BaseContent		result;

		public RemoveManagerTask(String userId) {
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {
			// A new task starts with a null dialog, so this check always creates and shows one; it
			// cannot be cancelled while the request runs.
			if (dialog == null) {
				dialog = DialogUtils.createTitledDialog(OrganizationManageActivity.this, "");
				dialog.setCancelable(false);
				dialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			result = ServerApi.setOrCancelCompanyManager("cancel", currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), userId);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog != null) {
				dialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(result, OrganizationManageActivity.this, false)) {
				currentUser.deleteOrganizationManager(userId);
				UserSession.refreshSavedUser(OrganizationManageActivity.this);
				refreshInfo();
			}

			super.onPostExecute(unused);
		}
	}

	/**
	 * Deletes the current group from ChatDataManager on the server. On success it clears the login
	 * company, saves the user, deletes that company's local files and opens the organization
	 * switcher. With no current group, no request is sent and result stays null.
	 */
	private class DisbandOrganizationTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog	dialog;
		private BaseContent		result;

		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				dialog = DialogUtils.createTitledDialog(OrganizationManageActivity.this, "");
				dialog.setCancelable(false);
				dialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			GroupInfo info = ChatDataManager.getInstance().getCurrentGroupInfo();
			if (info != null) {
				result = ServerApi.deleteGroup(currentUser.getId(), currentUser.getToken(), info.getGroup_id());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog != null) {
				dialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(result, OrganizationManageActivity.this, false)) {
				// Captured first so clearUserFiles receives the id of the company being disbanded.
				String companyId=currentUser.getCom_info().getId();
				currentUser.setLoginCom_info(null);
				// Saved through the application context rather than this activity, since the
				// activity is being left.
				UserSession.refreshSavedUser(IKanApplication.appContext);
				
				ChatDataManager.getInstance().clearUserFiles(companyId);
				
				ActivityNavigator.startSwitchOrganization(OrganizationManageActivity.this, null, true, false);
			}

			super.onPostExecute(unused);
		}
	}

	/**
	 * Renames the company on the server. On success it updates the name in currentUser, saves it
	 * and sets the label directly without a full refreshInfo. On failure a toast is shown. Its
	 * progress dialog can be cancelled.
	 */
	private class RenameOrganizationTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog	dialog;
		private BaseContent		result;

		private String			newName;

		public RenameOrganizationTask(String newName) {
			this.newName = newName;
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				dialog = DialogUtils.createTitledDialog(OrganizationManageActivity.this, "");
				dialog.setCancelable(true);
				dialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			result = ServerApi.changeCompanyName(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), newName);

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog != null) {
				dialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(result, OrganizationManageActivity.this, false)) {
				currentUser.getCom_info().setCompany_name(newName);
				UserSession.refreshSavedUser(OrganizationManageActivity.this);
				nameText.setText(newName);
			} else {
				CommonUtils.showToast("", 10);
			}

			super.onPostExecute(unused);
		}
	}
	
	/**
	 * Sends the new invite setting as "1" or "0", the same string refreshInviteState checks for
	 * "0".
	 */
	private class InviteToggleTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog	dialog;
		private BaseContent		result;

		private String			canInvite;

		public InviteToggleTask(boolean enable) {
			this.canInvite = enable ? "1" : "0";
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				dialog = DialogUtils.createTitledDialog(OrganizationManageActivity.this, "");
				dialog.setCancelable(true);
				dialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			result = ServerApi.changeCompanyCanInvite(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), canInvite);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog != null) {
				dialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(result, OrganizationManageActivity.this, false)) {
				// Older company info may lack ext_config, so an empty config is created before the
				// flag is written.
				if(currentUser.getCom_info().getExt_config()==null){
					OrganizationInfoContent.CompanyConfig config = new OrganizationInfoContent.CompanyConfig();
					currentUser.getCom_info().setExt_config(config);
				}
				
				currentUser.getCom_info().getExt_config().setCan_invite(canInvite);
				UserSession.refreshSavedUser(OrganizationManageActivity.this);
				
				// The switch image and its Boolean tag only change here, after server success, so
				// a failed request leaves the old state.
				refreshInviteState();
			} else {
				CommonUtils.showToast("", 10);
			}

			super.onPostExecute(unused);
		}
	}
	
	/**
	 * Two server steps run in the background: upload the file, and only if that succeeds, set the
	 * company logo to the returned URL. If the upload fails, result stays null.
	 */
	private class UploadLogoTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog			dialog;
		private BaseContent				result;
		private UploadFileResultContent	uploadResult;

		private String					filePath;

		public UploadLogoTask(String filePath) {
			this.filePath = filePath;
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null) {
				dialog = DialogUtils.createTitledDialog(OrganizationManageActivity.this, "");
				dialog.setCancelable(false);
				dialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			uploadResult = ServerApi.uploadFile("", filePath, (Handler) null);
			if (CommonUtils.checkResponseSuccess(uploadResult, OrganizationManageActivity.this, false)) {
				result = ServerApi.changeCompanyLogo(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), uploadResult.getData().getUrl());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (dialog != null) {
				dialog.dismiss();
			}

			if (CommonUtils.checkResponseSuccess(result, OrganizationManageActivity.this, false)) {
				currentUser.getCom_info().setCompany_logo(uploadResult.getData().getUrl());
				UserSession.refreshSavedUser(OrganizationManageActivity.this);

				// The uploaded file is moved to the local path that toRelativeLinkPath derives
				// from the URL, then the URL is displayed on the logo view.
				String localPath = CommonUtils.toRelativeLinkPath(uploadResult.getData().getUrl());
				CommonUtils.renameFile(filePath, localPath);

				ImageLoader.getInstance().displayImage(uploadResult.getData().getUrl(), picImage, DefaultBitmaps.getTransparent(), null);
			} else {
				CommonUtils.showToast("", 10);
			}

			super.onPostExecute(unused);
		}
	}
	
	/**
	 * Looks up a coupon code for the given type. On success with data, it opens showCouponConfirm
	 * with the fee and added days. Success without data shows nothing, and failure shows a toast.
	 */
	private class VoucherInfoTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog			dialog;
		private VoucherInfoContent		result;

		private String					couponCode="";
		private String					couponType="";

		public VoucherInfoTask(String couponCode, String couponType) {
			this.couponCode=couponCode;
			this.couponType=couponType;
		}

		@Override
		protected void onPreExecute() {
			// Unlike the other tasks, the dialog is created without a null check; each task
			// instance still shows exactly one.
			dialog = DialogUtils.createTitledDialog(OrganizationManageActivity.this, "");
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.getCouponInfo(currentUser.getId(), currentUser.getToken(), this.couponCode, this.couponType);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			dialog.dismiss();

			if (CommonUtils.checkResponseSuccess(result, OrganizationManageActivity.this, false)) {
				VoucherContent voucher = result.getData();
				if (voucher!=null) {
					showCouponConfirm(this.couponCode, voucher.getFee(), voucher.getAdd_days(), this.couponType);
				}
			} else {
				CommonUtils.showToast("", 10);
			}

			super.onPostExecute(unused);
		}
	}
	
	/**
	 * Redeems the coupon and reports the outcome only through a toast; the screen is not
	 * refreshed, so displayed paid times update only on a later refreshInfo.
	 */
	private class CouponUseTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog	dialog;
		private BaseContent		result;

		private String			couponCode="";
		private String			couponType="";

		public CouponUseTask(String couponCode, String couponType) {
			this.couponCode=couponCode;
			this.couponType=couponType;
		}

		@Override
		protected void onPreExecute() {
			dialog = DialogUtils.createTitledDialog(OrganizationManageActivity.this, "");
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ServerApi.useCoupon(currentUser.getId(), currentUser.getToken(), this.couponCode, this.couponType);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			dialog.dismiss();

			if (CommonUtils.checkResponseSuccess(result, OrganizationManageActivity.this, false)) {
				CommonUtils.showToast("优惠券使用成功", 10);
			} else {
				CommonUtils.showToast("优惠券使用失败", 10);
			}

			super.onPostExecute(unused);
		}
	}
}
