/*
 * Wraps a list of group chat records under data; getData returns null until a list is set.
 */
package com.smart.content;

import java.util.ArrayList;

// 全局通知的内容
public class GloblNotifyListContent extends BaseContent
{
	private ArrayList<GroupChatContent> data = null;

	public ArrayList<GroupChatContent> getData()
	{
		return data;
	}

	public void setData(ArrayList<GroupChatContent> data)
	{
		this.data = data;
	}

}
