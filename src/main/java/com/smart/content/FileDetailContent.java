/*
 * Wraps one group file record under a package-private data field, returned without a null check.
 */
package com.smart.content;

// / 文件 获取内容
public class FileDetailContent extends BaseContent
{
	GroupFileListContent.GroupFileContent data;

	public GroupFileListContent.GroupFileContent getData()
	{
		return data;
	}

	public void setData(GroupFileListContent.GroupFileContent data)
	{
		this.data = data;
	}

}
