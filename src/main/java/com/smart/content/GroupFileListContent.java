package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;
import com.alibaba.fastjson.JSON;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The server's answer to ServerApi.getFileItems, getGroupFiles, getGroupFilesByFrom and others.
 */
public class GroupFileListContent extends BaseContent {
	private ArrayList<GroupFileContent> data = new ArrayList<GroupFileContent>();

	public ArrayList<GroupFileContent> getData() {
		return data;
	}

	public void setData(ArrayList<GroupFileContent> data) {
		this.data = data;
	}

	public static class GroupFileContent implements Parcelable, Serializable {
		private String file_url = "";
		private String width = "";
		private String height = "";
		private String id = "";
		private String type = "";
		private String title = "";
		private String user_id = "";
		private String avatar = "";
		private String nickname = "";
		private String download_id = "";
		private String created = "";
		private String file_name = "";
		private String from_group_name = "";
		private String from_group_id = "";
		private String p2p_another_uid = "";

		public String getFile_url() {
			return file_url;
		}

		public void setFile_url(String file_url) {
			this.file_url = file_url;
		}

		public String getWidth() {
			return width;
		}

		public void setWidth(String width) {
			this.width = width;
		}

		public String getHeight() {
			return height;
		}

		public void setHeight(String height) {
			this.height = height;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUser_id() {
			return user_id;
		}

		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}

		public String getAvatar() {
			return avatar;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getDownload_id() {
			return download_id;
		}

		public void setDownload_id(String download_id) {
			this.download_id = download_id;
		}

		public String getCreated() {
			return created;
		}

		public void setCreated(String created) {
			this.created = created;
		}

		public String getFile_name() {
			return file_name;
		}

		public void setFile_name(String file_name) {
			this.file_name = file_name;
		}

		public String getFrom_group_name() {
			return from_group_name;
		}

		public void setFrom_group_name(String from_group_name) {
			this.from_group_name = from_group_name;
		}

		public String getFrom_group_id() {
			return from_group_id;
		}

		public void setFrom_group_id(String from_group_id) {
			this.from_group_id = from_group_id;
		}

		public String getP2p_another_uid() {
			return p2p_another_uid;
		}

		public void setP2p_another_uid(String p2p_another_uid) {
			this.p2p_another_uid = p2p_another_uid;
		}

		/** The file's address to share, naming who shares it. */
		public String getFileWebAddress(String sharer) {
			try {
				return file_url + (file_url.contains("?") ? "&" : "?") + "from=" + URLEncoder.encode(sharer, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return file_url;
			}
		}

		public int describeContents() {
			return 0;
		}

		/** Written as its JSON text. */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(JSON.toJSONString(this));
		}

		public static final Parcelable.Creator<GroupFileContent> CREATOR = new Parcelable.Creator<GroupFileContent>() {
			public GroupFileContent createFromParcel(Parcel in) {
				return JSON.parseObject(in.readString(), GroupFileContent.class);
			}

			public GroupFileContent[] newArray(int size) {
				return new GroupFileContent[size];
			}
		};
	}
}
