/*
 * Holds file search results: a wrapper with a count kept as a string and a list of group file
 * records.
 */
package com.smart.content;

import java.util.ArrayList;

// 文件搜索内容
public class FileSearchContent extends BaseContent
{
    private WrapperContent data;

    public WrapperContent getData()
    {
	return data;
    }

    public void setData(WrapperContent data)
    {
	this.data = data;
    }

    public static class WrapperContent
    {
	/**
	 * The count is a string, not a number, and is not checked against the size of items.
	 */
	private String count = "";
	private ArrayList<GroupFileListContent.GroupFileContent> items = null;

	public String getCount()
	{
	    return count;
	}

	public void setCount(String count)
	{
	    this.count = count;
	}

	public ArrayList<GroupFileListContent.GroupFileContent> getItems()
	{
	    return items;
	}

	public void setItems(ArrayList<GroupFileListContent.GroupFileContent> items)
	{
	    this.items = items;
	}

    }

}
