/*
 * Wraps a result payload holding a file URL, a creation-time string, a review id and two coin
 * counts.
 */
package com.smart.content;

public class CommentResult extends BaseContent{
	private ExtraCommentResult data;
	
	public ExtraCommentResult getData() {
		return data;
	}

	public void setData(ExtraCommentResult data) {
		this.data = data;
	}


	public static class ExtraCommentResult{
		private String file_url ="";
		private String created_microtime ="";
		private String review_id ="";
		/**
		 * Stays Integer.MIN_VALUE until setUser_coin runs, which lets a caller tell an unset count
		 * from a real 0. coin, by contrast, defaults to 0.
		 */
		private int user_coin = Integer.MIN_VALUE;
		//发文奖励币
		private int coin = 0;
		
		public String getFile_url() {
			return file_url;
		}
		public void setFile_url(String file_url) {
			this.file_url = file_url;
		}
		public String getCreated_microtime() {
			return created_microtime;
		}
		public void setCreated_microtime(String created_microtime) {
			this.created_microtime = created_microtime;
		}
		public String getReview_id() {
			return review_id;
		}
		public void setReview_id(String review_id) {
			this.review_id = review_id;
		}
		public void setUser_coin(int user_coin) {
			this.user_coin = user_coin;
		}
		public int getUser_coin() {
			return user_coin;
		}
		//发文奖励币
		public void setCoin(int coin) {
			this.coin = coin;
		}
		public int getCoin() {
			return coin;
		}
	}
}
