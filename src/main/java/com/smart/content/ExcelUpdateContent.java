/*
 * Carries a table update: a user id, a key and a type, a list of user ids, and a list of key/value
 * entries whose values are nested custom value records. The outer class and its entry type
 * implement Serializable with fixed serialVersionUID values, so the whole object, entries
 * included, can be written out and read back as one unit.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class ExcelUpdateContent extends BaseContent implements Serializable
{
	private static final long serialVersionUID = -1098885312715566594L;

	private String excel_user_id = "";
	private String excel_key = "";
	private ArrayList<String> excel_user_ids = null;
	private ArrayList<ExcelUpateValueContent> excel_content_list = null;
	private String excel_user_type = "";

	public void setExcel_user_type(String excel_user_type)
	{
		this.excel_user_type = excel_user_type;
	}

	public String getExcel_user_type()
	{
		return excel_user_type;
	}

	public ArrayList<String> getExcel_user_ids()
	{
		// Unlike the other getters in these classes, this one stores the list it creates, so items
		// added to the returned list stay on this object.
		if(excel_user_ids == null)
		{
			excel_user_ids = new ArrayList<String>();
		}
		return excel_user_ids;
	}

	public void setExcel_user_ids(ArrayList<String> excel_user_ids)
	{
		this.excel_user_ids = excel_user_ids;
	}

	public String getExcel_key()
	{
		return excel_key;
	}

	public void setExcel_key(String excel_key)
	{
		this.excel_key = excel_key;
	}

	public ArrayList<ExcelUpateValueContent> getExcel_content_list()
	{
		// Can return null when no list was set, so callers must check before iterating.
		return excel_content_list;
	}

	public void setExcel_content_list(ArrayList<ExcelUpateValueContent> excel_content_list)
	{
		this.excel_content_list = excel_content_list;
	}

	public String getExcel_user_id()
	{
		return excel_user_id;
	}

	public void setExcel_user_id(String excel_user_id)
	{
		this.excel_user_id = excel_user_id;
	}

	public static class ExcelUpateValueContent implements Serializable
	{
		private static final long serialVersionUID = 2702645217316701386L;
		private String key = "";
		private ShenpiCustomValueContent value = null;

		public ShenpiCustomValueContent getValue()
		{
			return value;
		}

		public void setValue(ShenpiCustomValueContent value)
		{
			this.value = value;
		}

		public String getKey()
		{
			return key;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

	}
}
