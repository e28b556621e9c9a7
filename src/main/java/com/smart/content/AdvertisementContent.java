package com.smart.content;

import java.io.Serializable;

/**
 * The server's answer to ServerApi.getAdFormInfo.
 */
public class AdvertisementContent extends BaseContent {
	private AdvertisementItemContent data = null;

	public AdvertisementItemContent getData() {
		return data;
	}

	public void setData(AdvertisementItemContent data) {
		this.data = data;
	}

	public static class AdvertisementItemContent implements Serializable {
		private String is_received = "";
		private AdvertisementInfoContent ad_info = null;

		public String getIs_received() {
			return is_received;
		}

		public void setIs_received(String is_received) {
			this.is_received = is_received;
		}

		public AdvertisementInfoContent getAd_info() {
			return ad_info;
		}

		public void setAd_info(AdvertisementInfoContent ad_info) {
			this.ad_info = ad_info;
		}

		public static class AdvertisementInfoContent implements Serializable {
			private String url = "";
			private String title = "";
			private String content = "";
			private String img = "";

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public String getTitle() {
				return title;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public String getContent() {
				return content;
			}

			public void setContent(String content) {
				this.content = content;
			}

			public String getImg() {
				return img;
			}

			public void setImg(String img) {
				this.img = img;
			}
		}
	}
}
