/*
 * Holds a list of approval flow records, each with ids, type, submit time, status, applicant
 * nickname, current approver, title and two flow_t fields, plus user_id, token and type. Each
 * record is both Serializable and Parcelable, but the two paths differ: Java serialization covers
 * every field, while the parcel carries only user_id, token and type.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

// 获取审批列表
public class FlowListContent extends BaseContent
{
	private ArrayList<FlowContent> data = null;

	public void setData(ArrayList<FlowContent> data)
	{
		this.data = data;
	}

	public ArrayList<FlowContent> getData()
	{
		// Returns null when no list was set.
		return data;
	}

	public static class FlowContent implements Parcelable, Serializable
	{
		private static final long serialVersionUID = -3399706374452342062L;

		private String user_id = "";
		private String token = "";
		private String type = "";

		private String flow_id = "";// 审批编号
		private String flow_uid = "";// 会员ID
		private String flow_type = "";// 审批应用名称
		private String flow_stime = "";// 审批申请提交时间
		private String flow_status = "";// 审批状态
		private String flow_nickname = "";// 申请人昵称
		private String cur_apr_uid = "";// 当前审批者

		private String flow_title = "";
		
		private String flow_tid = "";
		private String flow_tname = "";
		
		public String getFlow_title()
		{
			return flow_title;
		}

		public void setFlow_title(String flow_title)
		{
			this.flow_title = flow_title;
		}

		public String getFlow_tid()
		{
			return flow_tid;
		}

		public void setFlow_tid(String flow_tid)
		{
			this.flow_tid = flow_tid;
		}

		public String getFlow_tname()
		{
			return flow_tname;
		}

		public void setFlow_tname(String flow_tname)
		{
			this.flow_tname = flow_tname;
		}

		public String getFlow_nickname()
		{
			// A null nickname, for example from setFlow_nickname(null), is replaced with an empty
			// string and stored, so later reads return it directly.
			if (flow_nickname == null)
				flow_nickname = "";
			return flow_nickname;
		}

		public void setFlow_nickname(String flow_nickname)
		{
			this.flow_nickname = flow_nickname;
		}

		public String getUser_id()
		{
			return user_id;
		}

		public void setUser_id(String user_id)
		{
			this.user_id = user_id;
		}

		public String getToken()
		{
			return token;
		}

		public void setToken(String token)
		{
			this.token = token;
		}

		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public String getFlow_id()
		{
			return flow_id;
		}

		public void setFlow_id(String flow_id)
		{
			this.flow_id = flow_id;
		}

		public String getFlow_uid()
		{
			return flow_uid;
		}

		public void setFlow_uid(String flow_uid)
		{
			this.flow_uid = flow_uid;
		}

		public String getFlow_type()
		{
			return flow_type;
		}

		public void setFlow_type(String flow_type)
		{
			this.flow_type = flow_type;
		}

		public String getFlow_stime()
		{
			return flow_stime;
		}

		public void setFlow_stime(String flow_stime)
		{
			this.flow_stime = flow_stime;
		}

		public String getFlow_status()
		{
			return flow_status;
		}

		public void setFlow_status(String flow_status)
		{
			this.flow_status = flow_status;
		}

		public String getCur_apr_uid()
		{
			// A null approver id yields an empty string, but the field itself stays null.
			if (cur_apr_uid == null)
				return "";
			return cur_apr_uid;
		}

		public void setCur_apr_uid(String cur_apr_uid)
		{
			this.cur_apr_uid = cur_apr_uid;
		}

		public static final Creator<FlowContent> CREATOR = new Creator<FlowContent>()
		{
			public FlowContent createFromParcel(Parcel source)
			{
				// Reads strings in the same order writeToParcel writes them (user_id, token,
				// type); changing one side without the other shifts values into the wrong fields.
				// All other fields keep their empty-string defaults after unparceling.
				FlowContent item = new FlowContent();
				item.setUser_id(source.readString());
				item.setToken(source.readString());
				item.setType(source.readString());

				return item;
			}

			public FlowContent[] newArray(int size)
			{
				return new FlowContent[size];
			}
		};

		public int describeContents()
		{
			// No file descriptors or other special objects are written, so the content flags are
			// zero.
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags)
		{
			// Only these three fields are parceled; any field added here must also be read back in
			// createFromParcel at the same position.
			dest.writeString(user_id);
			dest.writeString(token);
			dest.writeString(type);
		}

	}

}
