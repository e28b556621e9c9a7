/*
 * Holds one custom field of an approval form as a serializable bean extending BaseContent. It
 * carries type strings, option labels with their ratio values, a single value with its display
 * name, a multi-value list with display names, and optional attached files, table rows, a table
 * template and filter options. The string getters turn a stored null into "", while the list
 * getters return the stored reference as is. So files, table, table_tpl and filter_iptions come
 * back null until they are set. getShowValue_names is the only accessor with logic: it falls back
 * to values when no display names were supplied.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class ShenpiCustomValueContent extends BaseContent implements Serializable{
	private static final long serialVersionUID = 7430114455191156497L;

	private String type = "";
	private String type_extra = "";
	private ArrayList<String> options = new ArrayList<String>();
	private ArrayList<String> options_ratio = new ArrayList<String>();//审批流选项对应的比例值
	private String value = "";
	private String value_name = "";
	private String ref_value_id = "";
	
	/**
	 * values and value_names are parallel lists for multi-select data; getShowValue_names links
	 * them by copying values over when value_names is empty.
	 */
	private ArrayList<String> values = new ArrayList<String>();
	private ArrayList<String> value_names = new ArrayList<String>();//多选项数据传递用
	
	private ArrayList<FileItemContent> files = null;
	private ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table = null;
	private ExcelAppModuleContent.ExcelAppApproverItem table_tpl = null;
	/**
	 * Unlike the other collections this field has no initializer, so it is null until
	 * setFilter_iptions is called.
	 */
	private ArrayList<FilterListContent.OptionContent> filter_iptions;

	public String getRef_value_id() {
	return ref_value_id == null ? "" : ref_value_id;
}
public void setRef_value_id(String ref_value_id) {
	this.ref_value_id = ref_value_id;
}
public ArrayList<FilterListContent.OptionContent> getFilter_iptions() {
		return filter_iptions;
	}
	public void setFilter_iptions(
			ArrayList<FilterListContent.OptionContent> filter_iptions) {
		this.filter_iptions = filter_iptions;
	}
	public ArrayList<String> getOptions_ratio() {
		return options_ratio;
	}
	public void setOptions_ratio(ArrayList<String> options_ratio) {
		this.options_ratio = options_ratio;
	}
	public ArrayList<String> getValue_names() {
		return value_names;
	}
	
	/**
     * 实际显示的values
     */
    public ArrayList<String> getShowValue_names() {
        // A null set through setValue_names is replaced here, so this method never returns null.
        if(value_names == null)
            value_names = new ArrayList<String>();
        if(value_names.isEmpty() && values != null){
            value_names.addAll(values);
        }
        return value_names;
    }
	public void setValue_names(ArrayList<String> value_names) {
		this.value_names = value_names;
	}
	public ExcelAppModuleContent.ExcelAppApproverItem getTable_tpl() {
		return table_tpl;
	}
	public void setTable_tpl(ExcelAppModuleContent.ExcelAppApproverItem table_tpl) {
		this.table_tpl = table_tpl;
	}
	public ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> getTable() {
		return table;
	}
	public void setTable(ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> table) {
		this.table = table;
	}
	public String getType_extra() {
		return type_extra == null ? "" : type_extra;
	}
	public void setType_extra(String type_extra) {
		this.type_extra = type_extra;
	}
	public String getType() {
		return type == null ? "" : type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public ArrayList<String> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<String> options) {
		this.options = options;
	}
	public String getValue() {
		return value == null ? "" : value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getValue_name() {
		return value_name == null ? "" : value_name;
	}
	public void setValue_name(String value_name) {
		this.value_name = value_name;
	}
	public ArrayList<String> getValues() {
		return values;
	}
	public void setValues(ArrayList<String> values) {
		this.values = values;
	}
	public ArrayList<FileItemContent> getFiles() {
		return files;
	}
	public void setFiles(ArrayList<FileItemContent> files) {
		this.files = files;
	}
}
