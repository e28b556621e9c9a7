/*
 * Models one field of an approval form: its name, key, hint and ShenpiCustomValueContent value,
 * plus rules from value_ref4logic and app_ref4logic. The boolean helpers read those rules and the
 * value type to decide whether the field is shown, is editable, is computed automatically or is
 * filled by default. @JSONField(serialize = false) keeps these derived results out of fastjson
 * output. getValue changes state: under "creator.id" logic it creates or fills the value from the
 * current user's profile. Table values of type "26" hold child items of this same class.
 */
package com.smart.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.smart.base.UserSession;

import java.io.Serializable;
import java.util.ArrayList;

public class ShenpiCustomItemContent extends BaseContent implements Serializable {

	private static final long serialVersionUID = 230759041117908187L;
	private String name = "";
	private ShenpiCustomValueContent value = null;
	private String is_option = "";
	private String hint = "";
	private String key = "";
	private ArrayList<String> show_type = null;
	private ArrayList<String> editable = null;
	private ExcelAppModuleContent.ApproverReferenceContent value_ref4logic = null;
	private ExcelAppModuleContent.AppItemReferenceContent app_ref4logic = null;
	private OptionRefContent options_ref = null;

	/**
	 * Stored flag only; isCan_edit can override it with false.
	 */
	private boolean can_edit = false;

	public OptionRefContent getOptions_ref() {
		return options_ref;
	}

	public void setOptions_ref(OptionRefContent options_ref) {
		this.options_ref = options_ref;
	}

	public ExcelAppModuleContent.ApproverReferenceContent getValue_ref4logic() {
		return value_ref4logic;
	}

	public ExcelAppModuleContent.AppItemReferenceContent getApp_ref4logic() {
		return app_ref4logic;
	}

	public void setApp_ref4logic(ExcelAppModuleContent.AppItemReferenceContent app_ref4logic) {
		this.app_ref4logic = app_ref4logic;
	}

	@JSONField(serialize = false)
	public boolean isNeedToShowItem() {
		// With no app reference the field is always shown. Otherwise it is shown only when the
		// master key is empty and the source key matches this field's key.
		if (this.app_ref4logic == null) {
			return true;
		}
		if (this.app_ref4logic.getMaster_ref_item_key().equals("") && this.app_ref4logic.getSrc_item_key().equals(getKey())) {
			return true;
		}
		return false;
	}

	@JSONField(serialize = false)
	public boolean isReferenceItem() {
		if (this.app_ref4logic != null && this.app_ref4logic.getSrc_item_key().equals(getKey())) {
			return true;
		}
		return false;
	}

	@JSONField(serialize = false)
	public boolean isAutoComputeValue() {
		// Any logic that contains "table.item" or "sum.table.items" counts as computed, and
		// isCan_edit uses this to lock the field.
		if (value_ref4logic != null && (value_ref4logic.getLogic().contains("table.item") || value_ref4logic.getLogic().contains("sum.table.items"))) {
			return true;
		}
		return false;
	}

	@JSONField(serialize = false)
	public boolean isSpecial() {
		// Reads through getValue, so the value must be non-null or be created by the "creator.id"
		// branch; otherwise this throws.
		if (getValue().getType().equals("26") && getValue().getType_extra().equals("100")) {
			return true;
		}
		return false;
	}

	@JSONField(serialize = false)
	public boolean isChooseYear() {
		if (getValue().getType().equals("5") && getValue().getType_extra().equals("1")) {
			return true;
		}
		return false;
	}

	public void setValue_ref4logic(ExcelAppModuleContent.ApproverReferenceContent value_ref4logic) {
		this.value_ref4logic = value_ref4logic;
	}

	@JSONField(serialize = false)
	public boolean isArrayHaveEditable(String type) {
		// Scans each child item of the table template and returns true as soon as one is editable
		// for the given type. A missing template or list gives false.
		if (getValue() != null && getValue().getType().equals("26")) {
			if (getValue().getTable_tpl() != null && getValue().getTable_tpl().getExcel_content_list() != null) {
				for (ShenpiCustomItemContent item : getValue().getTable_tpl().getExcel_content_list()) {
					if (item.isEditable(type)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public ArrayList<String> getEditable() {
		return editable;
	}

	public void setEditable(ArrayList<String> editable) {
		this.editable = editable;
	}

	@JSONField(serialize = false)
	public boolean isEditable(String type) {
		ArrayList<String> tmp = getEditable();
		if (tmp != null && !tmp.isEmpty()) {
			for (String s : tmp) {
				// "all" matches every type: ["all"] makes isEditable("x") true. A null or empty
				// list is never editable.
				if (s.equals("all") || s.equals(type)) {
					return true;
				}
			}
		}
		return false;
	}

	@JSONField(serialize = false)
	public boolean checkIsShowItemTable() {
		// True only when show_type contains "phone"; a null list gives false.
		if (this.show_type != null && this.show_type.contains("phone")) {
			return true;
		}
		return false;
	}

	public ArrayList<String> getShow_type() {
		return show_type;
	}

	public void setShow_type(ArrayList<String> show_type) {
		this.show_type = show_type;
	}

	@JSONField(serialize = false)
	public boolean isCan_edit() {
		// Fields filled by "creator.id" or "group.manager.uids" logic, and computed fields, report
		// false whatever can_edit holds.
		if (value_ref4logic != null && (value_ref4logic.getLogic().equals("creator.id") || value_ref4logic.getLogic().equals("group.manager.uids"))) {
			return false;
		} else if (isAutoComputeValue()) {
			return false;
		}
		return can_edit;
	}

	@JSONField(serialize = false)
	public boolean isLogicDefaultValue() {
		// Uses the same two logic values as the first check in isCan_edit, so the two methods must
		// be kept in step.
		if (value_ref4logic != null && (value_ref4logic.getLogic().equals("creator.id") || value_ref4logic.getLogic().equals("group.manager.uids"))) {
			return true;
		}
		return false;
	}

	public void setCan_edit(boolean can_edit) {
		this.can_edit = can_edit;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@JSONField(serialize = false)
	public String getShowValue() {
		// Reads the value field directly, so unlike getValue it never triggers the creator fill.
		if (value != null) {
			if (!value.getValue_name().equals("")) {
				return value.getValue_name();
			} else if (value.getValues() != null && !value.getValues().isEmpty()) {
				// Joins the values with "|" and then drops the trailing separator: ["a","b"]
				// builds "a|b|" and returns "a|b".
				String res = "";
				for (int i = 0; i < value.getValues().size(); ++i) {
					res += value.getValues().get(i) + "|";
				}
				return res.substring(0, res.length() - 1);
			} else if (value.getFiles() != null && !value.getFiles().isEmpty()) {
				return "附件";
			}
		}
		return "";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ShenpiCustomValueContent getValue() {
		// Only "creator.id" logic changes the value here. Other fields return the field as it is,
		// possibly null.
		if (value_ref4logic != null && value_ref4logic.getLogic().equals("creator.id")) {
			if (value == null) {
				value = new ShenpiCustomValueContent();
				value.setType("12");
			}
			// Fills only an empty value_name, so a name that is already set is kept. With no
			// current user the value stays unfilled, with type "12" if it was just created.
			if (value.getValue_name().equals("")) {
				UserProfile profile = UserSession.getCurrentUser();
				if (profile != null) {
					value.setValue_name(profile.getNickname());
					value.setValue(profile.getId());
					ArrayList<String> ids = new ArrayList<>();
					ids.add(profile.getId());
					value.setValues(ids);
				}
			}
		}
		return value;
	}

	public void setValue(ShenpiCustomValueContent value) {
		this.value = value;
	}

	public String getIs_option() {
		return is_option == null ? "" : is_option;
	}

	public void setIs_option(String is_option) {
		this.is_option = is_option;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public static class OptionRefContent implements Serializable {
		private static final long serialVersionUID = 6904971921204054991L;
		private String app_id = "";
		private String url = "";

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getApp_id() {
			return app_id;
		}

		public void setApp_id(String app_id) {
			this.app_id = app_id;
		}

	}
}
