/*
 * Holds an id and check-token pair in a DataWrapper that implements Android's Parcelable, so the
 * pair can be written to and rebuilt from a Parcel. The outer BaseContent subclass only holds that
 * wrapper, which is null until set.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

public class TuishibenIDContent extends BaseContent{
	private DataWrapper data = null;

	public DataWrapper getData() {
		return data;
	}

	public void setData(DataWrapper data) {
		this.data = data;
	}
	
	/**
	 * describeContents returns 0 because the wrapper holds only strings and no file descriptors.
	 */
	public static class DataWrapper implements Parcelable{
		private String tuishiben_id = "";
		private String check_token = "";
		public String getTuishiben_id() {
			return tuishiben_id;
		}
		public void setTuishiben_id(String tuishiben_id) {
			this.tuishiben_id = tuishiben_id;
		}
		public String getCheck_token() {
			return check_token;
		}
		public void setCheck_token(String check_token) {
			this.check_token = check_token;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The id is written before the token, and createFromParcel reads them back in that
			// same order; swapping either side would put each value into the other field.
			dest.writeString(tuishiben_id);
			dest.writeString(check_token);
		}
		/*
		 * 实现Creator接口,并且命名为CREATOR
		 */
		public static final Parcelable.Creator<DataWrapper> CREATOR = new Parcelable.Creator() {
			/*
			 * 该接口的两个抽象函数 这个函数中代表如何实现Parcel类对象的反序列化 参数对象就是parcel
			 */
			@Override
			public DataWrapper createFromParcel(Parcel source) {
				DataWrapper tmpDataWrapper = new DataWrapper();
				tmpDataWrapper.setTuishiben_id(source.readString());
				tmpDataWrapper.setCheck_token(source.readString());
				return tmpDataWrapper;
			}

			/*
			 * int size通过传进来的int值创建了一个DataWrapper[]对象
			 */
			@Override
			public DataWrapper[] newArray(int size) {
				return new DataWrapper[size];
			}
		};

	}
}
