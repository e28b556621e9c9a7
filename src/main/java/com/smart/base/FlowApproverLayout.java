/*
 * Builds one row per approver item inside a container and keeps those rows in step with the items'
 * values. renderItems inflates each row, tags it with its item and, for editable rows, opens a
 * user picker after storing the item in activity.shenpiItem. onActivityResult reads the picked
 * users back for that stored item, writes their IDs and joined names, and redraws the row through
 * refreshItemView. updateGroupManagerApprovers fills approvers whose logic is "group.manager.uids"
 * from the admins of the group chosen in another item. Both refresh paths only touch rows already
 * in the container, so renderItems must run first.
 */
package com.smart.base;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.smart.content.ApplicationConfigContent;
import com.smart.content.ExcelAppModuleContent;
import com.smart.content.GroupInfoContent;
import com.smart.content.ShenpiCustomItemContent;
import com.smart.service.ChatDataManager;

import java.util.ArrayList;

/**
 * 工作流审批人列表布局
 */
public class FlowApproverLayout {

  private GroupsBaseActivity activity;
  private LinearLayout container;
  /**
   * Shared with the caller, not copied; value changes made here are visible to whoever holds the
   * list.
   */
  private ArrayList<ShenpiCustomItemContent> items;

  private ApplicationConfigContent.ApplicationConfigItem configItem = null;
  private ExcelAppModuleContent moduleContent = null;

  public FlowApproverLayout(GroupsBaseActivity activity,
                            ApplicationConfigContent.ApplicationConfigItem configItem,
                            ExcelAppModuleContent moduleContent,
                            ArrayList<ShenpiCustomItemContent> items,
                            LinearLayout container) {
    this.activity = activity;
    this.configItem = configItem;
    this.moduleContent = moduleContent;
    this.items = items;
    this.container = container;
  }

  /**
   * Appends rows to whatever the container already holds; it does not clear it first.
   */
  public void renderItems() {
    for (int i = 0; i < items.size(); i++) {
      final ShenpiCustomItemContent approver = items.get(i);
      View inflate = activity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_approver_item, null);
      // The item itself is the tag so refreshItemView can find this row by reference later.
      inflate.setTag(approver);
      container.addView(inflate);
      LinearLayout root = (LinearLayout) inflate.findViewById(R.id.root);
      TextView name = (TextView) inflate.findViewById(R.id.name);
      TextView value = (TextView) inflate.findViewById(R.id.value);
      ImageView arrow = (ImageView) inflate.findViewById(R.id.arrow);
      // The last approver has no following step, so its arrow is hidden.
      if (i == items.size() - 1) arrow.setVisibility(View.GONE);

      name.setText(approver.getName());
      String valString = approver.getValue().getValue_name().equals("") ? approver.getHint() : approver.getValue().getValue_name();
      // A non-editable item with no chosen value shows "待定" instead of its hint.
      if (!approver.isCan_edit() && approver.getValue().getValue_name().equals("")) valString = "待定";
      value.setText(valString);
      // Save mode "2" shows green while empty and blue once filled; any other mode is grey.
      if (approver.getSave().equals("2")) {
        value.setTextColor(approver.getValue().getValue_name().equals("") ? 0xff20b13b : 0xff4385f5);
      } else {
        value.setTextColor(0xff999999);
      }

      // Rows with check_hint "1" get a label chosen by flow type and no click listener: "拟稿人" for
      // FAWEN, "经办人" for CAIGOU, otherwise "发起人".
      if (approver.getCheck_hint().equals("1")) {
        if (moduleContent.getiFlowType().equals("FLOW_APP_TYPE_FAWEN")) {
          name.setText("拟稿人");
        } else {
          if (moduleContent.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO") ||
              moduleContent.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")) {
            name.setText("发起人");
          } else {
            if (moduleContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
              name.setText("经办人");
            } else {
              name.setText("发起人");
            }
          }
        }
      } else {
        if (approver.isCan_edit()) {
          root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Preselected users are the single value plus every non-empty entry of the values
              // list.
              ArrayList<String> admins = new ArrayList<>();
              if (!approver.getValue().getValue().equals("")) admins.add(approver.getValue().getValue());
              if (approver.getValue().getValues() != null) {
                for (String uid : approver.getValue().getValues()) {
                  if (uid != null && !uid.equals("")) admins.add(uid);
                }
              }

              ArrayList<String> uidsOpts = new ArrayList<>();
              // check_hint "3" gives -1; every other hint gives 1.
              int selectCount = approver.getCheck_hint().equals("3") ? -1 : approver.getCheck_hint().equals("2") ? 1 : 1;
              // For the "uids.from.uids_opts" logic, the candidate list and the select count come
              // from the logic instead, with -1 when select_num does not parse.
              if ((approver.getValue_ref4logic() != null) && (approver.getValue_ref4logic().getLogic().equals("uids.from.uids_opts"))) {
                uidsOpts = approver.getValue_ref4logic().getUids_opts();
                selectCount = CommonUtils.parseIntOrDefault(approver.getValue_ref4logic().getSelect_num(), -1);
              }

              // Remembered on the activity so onActivityResult can tell which item the picker
              // result belongs to.
              activity.shenpiItem = approver;
              ActivityNavigator.startCrmAddCustomerOwnerOrWatcher(activity, 6, uidsOpts, admins, selectCount);
            }
          });
        }
      }
    }
  }

  /**
   * The changed item's key finds its enclosing block. An approver is only updated when its block's
   * approver logic names that block's excel_key and that exact item key. For example, a group
   * picker item "g1" in block "B" updates only approvers whose logic has block_key "B" and
   * item_key "g1".
   */
  public void updateGroupManagerApprovers(ShenpiCustomItemContent item) {
    ExcelAppModuleContent.ExcelAppApproverItem subItem = moduleContent.findBlockBySubItemId(item.getKey());
    for (ShenpiCustomItemContent needLogicItem : items) {
      ExcelAppModuleContent.ExcelAppApproverItem block = moduleContent.findBlockById(needLogicItem.getKey());
      if (block == null) continue;
      if ((block.getApprover_ref4logic() == null) || !block.getApprover_ref4logic().getBlock_key().equals(subItem.getExcel_key()))
        continue;
      if (!block.getApprover_ref4logic().getItem_key().equals(item.getKey())) continue;
      if (block.getApprover_ref4logic().getLogic().equals("group.manager.uids")) {
        // 处理群管理员审批逻辑
        String groupId = item.getValue().getValue();
        // The item's value is read as a group id; if no group is found, the approver keeps its old
        // values.
        GroupInfoContent.GroupInfo group = ChatDataManager.getInstance().findGroupInfo(groupId);
        if (group != null) {
          ArrayList<GroupInfoContent.GroupUser> adminList = group.getCurrentOrUpAdminUsers();
          ArrayList<String> managerUIDs = new ArrayList<>();
          for (GroupInfoContent.GroupUser admin : adminList) {
            managerUIDs.add(admin.getUser_id());
          }
          needLogicItem.getValue().setValues(managerUIDs);
          needLogicItem.getValue().setValue_name(CommonUtils.joinUserNames(adminList));
          refreshItemView(needLogicItem);
        }
      }
    }
  }

  /**
   * Matches rows by reference, so the argument must be the same instance that renderItems tagged,
   * not an equal copy.
   */
  private void refreshItemView(ShenpiCustomItemContent needLogicItem) {
    for (int i = 0; i < container.getChildCount(); i++) {
      View view = container.getChildAt(i);
      if (view.getTag() == needLogicItem) {
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView value = (TextView) view.findViewById(R.id.value);
        name.setText(needLogicItem.getName());
        String valString = needLogicItem.getValue().getValue_name().equals("") ? needLogicItem.getHint() : needLogicItem.getValue().getValue_name();
        value.setText(valString);
        valString = needLogicItem.getValue().getValue_name().equals("") ? needLogicItem.getHint() : needLogicItem.getValue().getValue_name();
        value.setText(valString);
        if (needLogicItem.getSave().equals("2")) {
          value.setTextColor(needLogicItem.getValue().getValue_name().equals("") ? 0xff20b13b : 0xff4385f5);
        } else {
          value.setTextColor(0xff999999);
        }

        // Unlike renderItems, check_hint "1" hides the value text entirely on refresh.
        if (needLogicItem.getCheck_hint().equals("1")) {
          value.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * && binds tighter than ||, so this is true for type "12" with hint "2", or for hint "3" with
   * any type; type "5" with hint "3" gives true.
   */
  public boolean isPickerRequired(ShenpiCustomItemContent item) {
    return (item.getValue().getType().equals("12")) && (item.getCheck_hint().equals("2")) ||
        (item.getCheck_hint().equals("3"));
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The membership test lets several layouts share one activity, each handling only results for
    // its own items.
    if ((requestCode == 36) && (resultCode == 3) &&
        items.contains(activity.shenpiItem)) {
      if ((requestCode == 36) && (resultCode == 3)) {
        @SuppressWarnings("unchecked")
        ArrayList<GroupInfoContent.GroupUser> userList = (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
        // A null or empty selection leaves the item and its row unchanged.
        if (userList != null && !userList.isEmpty()) {
          // Other item types are redrawn without their stored values being replaced.
          if (activity.shenpiItem.getValue().getType().equals("24") ||
              isPickerRequired(activity.shenpiItem)) {
            ArrayList<String> userIDs = new ArrayList<>();
            for (GroupInfoContent.GroupUser user : userList) {
              userIDs.add(user.getUser_id());
            }
            activity.shenpiItem.getValue().setValues(userIDs);
            activity.shenpiItem.getValue().setValue_name(CommonUtils.joinUserNames(userList));
          }

          refreshItemView(activity.shenpiItem);
        }
      }
    }
  }

}
