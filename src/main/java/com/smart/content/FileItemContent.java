package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;
import com.alibaba.fastjson.JSON;
import java.io.Serializable;

public class FileItemContent extends BaseContent implements Parcelable, Serializable {
	private String size = "";
	private String file_url = "";
	private String file_id = "";
	private String file_path = "";
	private String type = "";
	private String _id = "";
	private String file_name = "";
	private String showType = "";
	private String width = "";
	private String height = "";
	private String length = "";
	private String title = "";

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getFile_url() {
		return file_url;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getShowType() {
		// A new file carries only its type code (1 photo, 2 audio, 3 file), which shows as a picture, a voice or a file.
		if (showType.equals("") && type.matches("[123]")) {
			return new String[] {"pic", "voice", "files"}[Integer.parseInt(type) - 1];
		}
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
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

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int describeContents() {
		return 0;
	}

	/** Written as its JSON text. */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(JSON.toJSONString(this));
	}

	public static final Parcelable.Creator<FileItemContent> CREATOR = new Parcelable.Creator<FileItemContent>() {
		public FileItemContent createFromParcel(Parcel in) {
			return JSON.parseObject(in.readString(), FileItemContent.class);
		}

		public FileItemContent[] newArray(int size) {
			return new FileItemContent[size];
		}
	};
}
