/*
 * Lets the user change one plan action's status and explanation, then sends the edited action back
 * to the caller. onCreate reads the action and its index from the intent, and initViews fills the
 * form from them. Tapping the status row opens a four-option picker through restoreConnection,
 * which writes the chosen code into the action at once. The confirm button checks the remark
 * against the current status and only then calls returnResult. setLabel and textToStatus convert
 * between stored status codes and the picker labels.
 */
package com.smart.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.base.CommonUtils;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.content.WorkPlanContent;
import com.smart.custom.FilterDialog;

import java.util.ArrayList;

/**
 * 行动拆解状态变更
 */
public class PlanActionEditActivity extends GroupsBaseActivity {

	private LinearLayout leftButton;
	private TextView leftText;
	private ImageView leftArrow;

	private LinearLayout middleButton;
	private TextView middleText;

	private LinearLayout rightButton;
	private TextView rightText;

	private LinearLayout bottomDivider;
	private RelativeLayout titleBarRoot;

	private TextView ownerHint;
	private TextView ownerText;
	private LinearLayout ownerArrow;
	private RelativeLayout ownerRoot;

	private TextView explanText;
	private EditText remarkEdit;

	/**
	 * Holds the edited action: the picker changes its status and confirm sets its remark before it
	 * is returned.
	 */
	private WorkPlanContent.PlanAction planAction;
	private int actionIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_acton_edit);

		planAction = (WorkPlanContent.PlanAction) getIntent().getSerializableExtra("INTENT_WORK_PLAN_ACTION");
		// Falls back to 0 when the caller gives no index; it is sent back unchanged so the caller
		// knows which entry was edited.
		actionIndex = getIntent().getIntExtra("INTENT_WORK_PLAN_ACTION_INDEX", 0);
		initViews();
	}

	private void initViews() {

		leftArrow = (ImageView) findViewById(R.id.groups_titlebar_left_arrow);
		leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("行动拆解状态变更");

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets no edited action.
				finish();
			}
		});

		middleText = (TextView) findViewById(R.id.groups_titlebar_middle_text);

		middleButton = (LinearLayout) findViewById(R.id.groups_titlebar_middle_btn);
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);


		rightText.setText("确定");

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// For status "0" an empty remark is accepted and stored as empty.
				String remark = remarkEdit.getText().toString();

				// A remark is required for every status other than "in progress"
				if ((!planAction.getStatus().equals("0")) && (TextUtils.isEmpty(remark))) {

					CommonUtils.showToast("请输入情况说明", 10);
				} else {

					planAction.setRemark(remark);
					returnResult();
				}

			}
		});

		bottomDivider = (LinearLayout) findViewById(R.id.groups_titlebar_bottom_divider);
		titleBarRoot = (RelativeLayout) findViewById(R.id.groups_titlebar_root);

		ownerHint = (TextView) findViewById(R.id.plan_owner_hint);
		ownerText = (TextView) findViewById(R.id.plan_owner);
		// The action and its status must be non-null here, or equals inside setLabel throws
		// NullPointerException.
		ownerText.setText(setLabel(planAction.getStatus()));

		ownerArrow = (LinearLayout) findViewById(R.id.plan_owner_arrow);
		ownerRoot = (RelativeLayout) findViewById(R.id.plan_owner_root);
		ownerRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				restoreConnection();
			}
		});

		explanText = (TextView) findViewById(R.id.explan_text);

		remarkEdit = (EditText) findViewById(R.id.plan_explan_text);
		remarkEdit.setText(planAction.getRemark());
		// Puts the cursor after the existing text; the remark must be non-null, because length()
		// is called on it.
		remarkEdit.setSelection(planAction.getRemark().length());
	}

	// Maps a status code to its display label
	public static String setLabel(String status) {

		// Codes "0" to "3" map to four labels, and any other code shows as "进行中", the same label
		// as "0".
		if (status.equals("0")) return "进行中";
		else if (status.equals("1")) return "已完成";
		else if (status.equals("2")) return "未完成";
		else if (status.equals("3")) return "已取消";
		else return "进行中";
	}

	// Maps a display label back to its status code
	public static String textToStatus(String text) {

		// Reverses setLabel for the four labels, for example "已取消" gives "3" and setLabel("3")
		// gives "已取消" again; an unknown label becomes "0".
		if (text.equals("进行中")) return "0";
		else if (text.equals("已完成")) return "1";
		else if (text.equals("未完成")) return "2";
		else if (text.equals("已取消")) return "3";
		else return "0";
	}

	public void restoreConnection() {

		ArrayList<ShenpiCustomItemContent> items = new ArrayList<>();

		// The four names must match the labels in textToStatus exactly, or a choice falls back to
		// status "0".
		ShenpiCustomItemContent item1 = new ShenpiCustomItemContent();
		item1.setName("进行中");

		ShenpiCustomItemContent item2 = new ShenpiCustomItemContent();
		item2.setName("已完成");

		ShenpiCustomItemContent item3 = new ShenpiCustomItemContent();
		item3.setName("未完成");

		ShenpiCustomItemContent item4 = new ShenpiCustomItemContent();
		item4.setName("已取消");

		items.add(item1);
		items.add(item2);
		items.add(item3);
		items.add(item4);

		// The items are added in code order 0 to 3.
		FilterDialog dialog = new FilterDialog(topActivity, items);
		dialog.setListener(new FilterDialog.OnFilterSelectedListener() {

			@Override
			public void onItemSelected(ShenpiCustomItemContent item) {

				if (!item.getName().equals("进行中")) {

					// Choosing any status other than "进行中" clears the remark, so the user has to
					// write a new explanation before confirm passes its check.
					remarkEdit.setText("");
				}

				// The status is written before confirm, so the check on the confirm button sees
				// the newly chosen value.
				planAction.setStatus(textToStatus(item.getName()));
				ownerText.setText(item.getName());
			}
		});
		dialog.show();
	}

	private void returnResult() {

		Intent data = new Intent();
		data.putExtra("INTENT_WORK_PLAN_ACTION", planAction);
		data.putExtra("INTENT_WORK_PLAN_ACTION_INDEX", actionIndex);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onUserChanged(boolean succeed) {
	}
}
