/*
 * Carries a list of ScoreItem entries, each a dayis string and a score string, as a response
 * payload. ScoreItem implements Android's Parcelable. writeToParcel writes the two strings, and
 * CREATOR reads them back in the same order.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ScoreListContent extends BaseContent {
	private ArrayList<ScoreItem> data = null;

	public void setData(ArrayList<ScoreItem> data) {
		this.data = data;
	}

	public ArrayList<ScoreItem> getData() {
		return data;
	}

	public static class ScoreItem implements Parcelable {
		private String dayis = "";
		private String score = "";

		public String getScore() {
			return score;
		}

		public void setScore(String score) {
			this.score = score;
		}

		public String getDayis() {
			return dayis;
		}

		public void setDayis(String dayis) {
			this.dayis = dayis;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(dayis);
			dest.writeString(score);
		}

		/**
		 * Android finds this static CREATOR field by name to rebuild items. newArray only
		 * allocates an empty array of the requested size.
		 */
		public static final Parcelable.Creator<ScoreItem> CREATOR = new Parcelable.Creator<ScoreItem>() {

			@Override
			public ScoreItem createFromParcel(Parcel source) {
				return readItem(source);
			}

			@Override
			public ScoreItem[] newArray(int size) {
				return createItemArray(size);
			}

			public ScoreItem readItem(Parcel source) {
				ScoreItem item = new ScoreItem();
				item.setDayis(source.readString());
				item.setScore(source.readString());
				return item;
			}

			public ScoreItem[] createItemArray(int size) {
				return new ScoreItem[size];
			}
		};
	}
}
