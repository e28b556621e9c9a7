package com.smart.content;

public class AdvertisementContent extends BaseContent {
	private AdvertisementItemContent data = null;

	public AdvertisementItemContent getData() {
		return data;
	}

	public void setData(AdvertisementItemContent data) {
		this.data = data;
	}

	public static class AdvertisementItemContent {
		private String is_received = "";
		private String ad_info = "";

		public String getIs_received() {
			return is_received;
		}

		public void setIs_received(String is_received) {
			this.is_received = is_received;
		}

		public String getAd_info() {
			return ad_info;
		}

		public void setAd_info(String ad_info) {
			this.ad_info = ad_info;
		}

		public static class AdvertisementInfoContent {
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
