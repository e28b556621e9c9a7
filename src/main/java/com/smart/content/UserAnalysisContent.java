/*
 * Carries a user's performance statistics. UserAnalysis holds scores, task and completion counts,
 * three min/max pairs, share button text, a week count, an icon, a refresh time and a list of
 * daily Score entries. Both UserAnalysis and Score implement Parcelable and Serializable, so they
 * can move through a Parcel or through Java serialization. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same sequence, and the scores
 * list is delegated to Score's own writeToParcel and CREATOR. The outer class only holds the
 * UserAnalysis, which is null until set.
 */
package com.smart.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class UserAnalysisContent extends BaseContent{
	private UserAnalysis data = null;

	public void setData(UserAnalysis data) {
		this.data = data;
	}

	public UserAnalysis getData() {
		return data;
	}
	
	public static class UserAnalysis implements Parcelable, Serializable{
		private static final long serialVersionUID = 6738652691604116835L;
		private String today_score = "";
		private String score_avg = "";
		private String self_task_count = "";
		private String assign_user_count = "";
		private String assign_task_count = "";
		private String total_count = "";
		private String on_time_count = "";
		private String after_time_count = "";
		private String not_complete_count = "";
		private String total_complete_count = "";
		private String today_count = "";
		/**
		 * Six min/max strings in three pairs, stored as given; nothing in this class parses or
		 * compares them.
		 */
		private String perfect_max = "";
		private String perfect_min = "";
		private String good_max = "";
		private String good_min = "";
		private String bad_max = "";
		private String bad_min = "";
		private String share_btn_txt = "";
		private String week_count = "";
		private String icon = "";
		/**
		 * A boxed Long starting at 0L; writeToParcel unboxes it for writeLong, so it must not be
		 * null when the object is parceled.
		 */
		private Long refresh_time = 0L;
		/**
		 * Starts as an empty list because createFromParcel reads the parceled scores straight into
		 * the list that getScores returns.
		 */
		private ArrayList<Score> scores = new ArrayList<Score>();
		public Long getRefresh_time() {
			return refresh_time;
		}
		public void setRefresh_time(Long refresh_time) {
			this.refresh_time = refresh_time;
		}
		public String getToday_score() {
			return today_score;
		}
		public void setToday_score(String today_score) {
			this.today_score = today_score;
		}
		public String getScore_avg() {
			return score_avg;
		}
		public void setScore_avg(String score_avg) {
			this.score_avg = score_avg;
		}
		public String getSelf_task_count() {
			return self_task_count;
		}
		public void setSelf_task_count(String self_task_count) {
			this.self_task_count = self_task_count;
		}
		public String getAssign_user_count() {
			return assign_user_count;
		}
		public void setAssign_user_count(String assign_user_count) {
			this.assign_user_count = assign_user_count;
		}
		public String getAssign_task_count() {
			return assign_task_count;
		}
		public void setAssign_task_count(String assign_task_count) {
			this.assign_task_count = assign_task_count;
		}
		public String getTotal_count() {
			return total_count;
		}
		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}
		public String getOn_time_count() {
			return on_time_count;
		}
		public void setOn_time_count(String on_time_count) {
			this.on_time_count = on_time_count;
		}
		public String getAfter_time_count() {
			return after_time_count;
		}
		public void setAfter_time_count(String after_time_count) {
			this.after_time_count = after_time_count;
		}
		public String getNot_complete_count() {
			return not_complete_count;
		}
		public void setNot_complete_count(String not_complete_count) {
			this.not_complete_count = not_complete_count;
		}
		public ArrayList<Score> getScores() {
			return scores;
		}
		public void setScores(ArrayList<Score> scores) {
			this.scores = scores;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(today_score);
			dest.writeString(score_avg);
			dest.writeString(self_task_count);
			dest.writeString(assign_user_count);
			dest.writeString(assign_task_count);
			dest.writeString(total_count);
			dest.writeString(on_time_count);
			dest.writeString(after_time_count);
			dest.writeString(not_complete_count);
			dest.writeString(total_complete_count);
			
			dest.writeString(perfect_max);
			dest.writeString(perfect_min);
			dest.writeString(good_max);
			dest.writeString(good_min);
			dest.writeString(bad_max);
			dest.writeString(bad_min);
			dest.writeString(share_btn_txt);
			// writeTypedList writes the list size and then each Score through Score.writeToParcel,
			// which matches readTypedList with Score.CREATOR on the read side.
			dest.writeTypedList(scores);
			dest.writeLong(refresh_time);
			dest.writeString(week_count);
			dest.writeString(icon);
			dest.writeString(today_count);
		}
		
		/**
		 * Rebuilds a UserAnalysis by reading the values in the order writeToParcel wrote them.
		 * From the first mismatch onward, every later value lands in the wrong field.
		 */
		public static final Parcelable.Creator<UserAnalysis> CREATOR = new Parcelable.Creator(){  
			/* 
			 * 该接口的两个抽象函数 
			 * 这个函数中代表如何实现Parcel类对象的反序列化 参数对象就是parcel 
			 */  
			@Override 
			public UserAnalysis createFromParcel(Parcel source) {  
				UserAnalysis tmpMyReturn = new UserAnalysis(); 
				tmpMyReturn.setToday_score(source.readString());
				tmpMyReturn.setScore_avg(source.readString());
				tmpMyReturn.setSelf_task_count(source.readString());
				tmpMyReturn.setAssign_user_count(source.readString());
				tmpMyReturn.setAssign_task_count(source.readString());
				tmpMyReturn.setTotal_count(source.readString());
				tmpMyReturn.setOn_time_count(source.readString());
				tmpMyReturn.setAfter_time_count(source.readString());
				tmpMyReturn.setNot_complete_count(source.readString());
				tmpMyReturn.setTotal_complete_count(source.readString());
				
				tmpMyReturn.setPerfect_max(source.readString());
				tmpMyReturn.setPerfect_min(source.readString());
				tmpMyReturn.setGood_max(source.readString());
				tmpMyReturn.setGood_min(source.readString());
				tmpMyReturn.setBad_max(source.readString());
				tmpMyReturn.setBad_min(source.readString());
				tmpMyReturn.setShare_btn_txt(source.readString());
				// Fills the empty list set up by the field initializer of the new UserAnalysis,
				// building each entry with Score.CREATOR.
				source.readTypedList(tmpMyReturn.getScores(), Score.CREATOR);
				// Reads a primitive long and boxes it into refresh_time.
				tmpMyReturn.setRefresh_time(source.readLong());
				tmpMyReturn.setWeek_count(source.readString());
				tmpMyReturn.setIcon(source.readString());
				tmpMyReturn.setToday_count(source.readString());
				
				return tmpMyReturn;
			}  
	  
			/* 
			 * int size通过传进来的int值创建了一个UserAnalysis[]对象 
			 */  
			@Override 
			public UserAnalysis[] newArray(int size) {  
				return new UserAnalysis[size];  
			}  
		}; 
		public String getTotal_complete_count() {
			return total_complete_count;
		}
		public void setTotal_complete_count(String total_complete_count) {
			this.total_complete_count = total_complete_count;
		}
		public String getPerfect_max() {
			return perfect_max;
		}
		public void setPerfect_max(String perfect_max) {
			this.perfect_max = perfect_max;
		}
		public String getPerfect_min() {
			return perfect_min;
		}
		public void setPerfect_min(String perfect_min) {
			this.perfect_min = perfect_min;
		}
		public String getGood_min() {
			return good_min;
		}
		public void setGood_min(String good_min) {
			this.good_min = good_min;
		}
		public String getGood_max() {
			return good_max;
		}
		public void setGood_max(String good_max) {
			this.good_max = good_max;
		}
		public String getBad_max() {
			return bad_max;
		}
		public void setBad_max(String bad_max) {
			this.bad_max = bad_max;
		}
		public String getBad_min() {
			return bad_min;
		}
		public void setBad_min(String bad_min) {
			this.bad_min = bad_min;
		}
		public String getShare_btn_txt() {
			// The only getter in UserAnalysis that maps a stored null to "".
			return share_btn_txt == null ? "" : share_btn_txt;
		}
		public void setShare_btn_txt(String share_btn_txt) {
			this.share_btn_txt = share_btn_txt;
		}
		public String getWeek_count() {
			return week_count;
		}
		public void setWeek_count(String week_count) {
			this.week_count = week_count;
		}
		public String getIcon() {
			return icon;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
		public String getToday_count() {
			return today_count;
		}
		public void setToday_count(String today_count) {
			this.today_count = today_count;
		}
	}
	/**
	 * One daily entry, pairing a today_score string with a dayis string; it is parceled as those
	 * two strings in that order.
	 */
	public static class Score implements Parcelable, Serializable{
		private static final long serialVersionUID = -344570405052169378L;
		private String today_score = "";
		private String dayis = "";
		public String getToday_score() {
			return today_score;
		}
		public void setToday_score(String today_score) {
			this.today_score = today_score;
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
			// createFromParcel reads today_score and then dayis, so this write order must be kept.
			dest.writeString(today_score);
			dest.writeString(dayis);
		}
		/*
		 * 实现Creator接口,并且命名为CREATOR
		 */
		public static final Parcelable.Creator<Score> CREATOR = new Parcelable.Creator() {
			/*
			 * 该接口的两个抽象函数 这个函数中代表如何实现Parcel类对象的反序列化 参数对象就是parcel
			 */
			@Override
			public Score createFromParcel(Parcel source) {
				Score tmpScore = new Score();
				tmpScore.setToday_score(source.readString());
				tmpScore.setDayis(source.readString());
				return tmpScore;
			}

			/*
			 * int size通过传进来的int值创建了一个Score[]对象
			 */
			@Override
			public Score[] newArray(int size) {
				return new Score[size];
			}
		};
	}
}
