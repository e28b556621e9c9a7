/*
 * Wraps a single table detail record under data, which getData returns as is, null included.
 */
package com.smart.content;

// 商表格详情
public class ExcelDetailContent extends BaseContent
{
	private ExcelAppModuleContent data = null;

	public ExcelAppModuleContent getData()
	{
		return data;
	}

	public void setData(ExcelAppModuleContent data)
	{
		this.data = data;
	}
}
