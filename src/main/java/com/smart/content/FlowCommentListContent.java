/*
 * Pairs an approval flow id with its list of comment records; getComments returns null until a
 * list is set, while flow_id starts as an empty string.
 */
package com.smart.content;

import java.util.ArrayList;

// 根据flowid 获取审批评论内容
public class FlowCommentListContent extends BaseContent
{
	private String flow_id = "";
	private ArrayList<CustomerCommentsItemContent> comments = null;

	public String getFlow_id()
	{
		return flow_id;
	}

	public void setFlow_id(String flow_id)
	{
		this.flow_id = flow_id;
	}

	public ArrayList<CustomerCommentsItemContent> getComments()
	{
		return comments;
	}

	public void setComments(ArrayList<CustomerCommentsItemContent> comments)
	{
		this.comments = comments;
	}

}
