package com.smart.activity.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.activity.SmartAppNewActivity;
import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.base.DefaultBitmaps;
import com.smart.base.TabFragmentAdapter;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;
import com.smart.service.ChatDataManager;
import com.tornero.ai.GroupsBaseActivity;
import com.tornero.ai.R;
import com.tornero.image.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The applications page: every app, by group, the user's common apps ("常用") first; a tap opens
 * the app. In edit mode a tap on a common app takes it out of the common group and a tap on any
 * other app puts it in; leaving edit mode saves the common group.
 */
public class NewAppFragment extends BaseFragment {

	private static final String COMMON_GROUP = "常用";
	private static final int COLUMNS = 4;

	private LinearLayout groupRoot;
	private boolean editing = false;
	private boolean changed = false;
	private ArrayList<ApplicationConfigItem> commonApps = new ArrayList<ApplicationConfigItem>();

	@Override
	public void bindData(GroupsBaseActivity activity, Object obj, int position, TabFragmentAdapter pager) {
		bindFragment(activity, position, pager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_smart_new_application, container, false);
		groupRoot = (LinearLayout) root.findViewById(R.id.app_group_root);
		return root;
	}

	@Override
	public void setEditMode(boolean edit) {
		showGroups();
	}

	/** Enters or leaves edit mode, with the host's title button showing which. */
	public void toggleEdit() {
		SmartAppNewActivity host = (SmartAppNewActivity) hostActivity;
		editing = !editing;
		host.suspendConnection(!editing);
		host.getTitleRightText().setVisibility(editing ? View.VISIBLE : View.GONE);
		host.getTitleRightImage().setVisibility(editing ? View.GONE : View.VISIBLE);
		if (!editing && changed) {
			changed = false;
			ChatDataManager.getInstance().updateAlwaysApps(commonApps);
		}
		showGroups();
	}

	private void showGroups() {
		if (groupRoot == null) {
			return;
		}
		groupRoot.removeAllViews();
		LinkedHashMap<String, ArrayList<ApplicationConfigItem>> groups = ChatDataManager.getInstance().getAppGroupItems();
		if (!editing && !changed) {
			ArrayList<ApplicationConfigItem> saved = groups.get(COMMON_GROUP);
			commonApps = saved != null ? new ArrayList<ApplicationConfigItem>(saved) : new ArrayList<ApplicationConfigItem>();
		}
		addGroup(COMMON_GROUP, commonApps, true);
		for (Map.Entry<String, ArrayList<ApplicationConfigItem>> group : groups.entrySet()) {
			if (!group.getKey().equals(COMMON_GROUP) && group.getValue() != null && !group.getValue().isEmpty()) {
				addGroup(group.getKey(), group.getValue(), false);
			}
		}
	}

	private void addGroup(String name, ArrayList<ApplicationConfigItem> apps, boolean common) {
		TextView header = new TextView(getActivity());
		int padding = CommonUtils.dpToPx(10.0f);
		header.setPadding(padding, padding, padding, padding / 2);
		header.setTextColor(0xFF999999);
		header.setText(name);
		groupRoot.addView(header);

		GridLayout grid = new GridLayout(getActivity());
		grid.setColumnCount(COLUMNS);
		int cellWidth = CommonUtils.getScreenWidthMinusDp(getActivity(), 0) / COLUMNS;
		for (ApplicationConfigItem app : apps) {
			grid.addView(buildCell(app, common), new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		groupRoot.addView(grid);
	}

	private View buildCell(final ApplicationConfigItem app, final boolean common) {
		LinearLayout cell = new LinearLayout(getActivity());
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = CommonUtils.dpToPx(8.0f);
		cell.setPadding(0, padding, 0, padding);
		ImageView icon = new ImageView(getActivity());
		int size = CommonUtils.dpToPx(40.0f);
		if (app.getSmartCoverIconUrl() != null && !app.getSmartCoverIconUrl().equals("")) {
			ImageLoader.getInstance().displayImage(app.getSmartCoverIconUrl(), icon,
					DefaultBitmaps.getAvatarNull(), hostActivity.resourceHolder);
		} else {
			icon.setImageResource(AppConstants.getTabIcon(app.getName()));
		}
		cell.addView(icon, new LinearLayout.LayoutParams(size, size));
		TextView label = new TextView(getActivity());
		label.setTextColor(0xFF333333);
		label.setGravity(Gravity.CENTER);
		String mark = editing ? (common ? "－ " : (contains(app) ? "" : "＋ ")) : "";
		label.setText(mark + app.getName());
		cell.addView(label);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editing) {
					ChatDataManager.getInstance().openApplication(hostActivity, app);
				} else if (common) {
					commonApps.remove(app);
					changed = true;
					showGroups();
				} else if (!contains(app)) {
					commonApps.add(app);
					changed = true;
					showGroups();
				}
			}
		});
		return cell;
	}

	private boolean contains(ApplicationConfigItem app) {
		for (ApplicationConfigItem item : commonApps) {
			if (item.getName().equals(app.getName())) {
				return true;
			}
		}
		return false;
	}
}
