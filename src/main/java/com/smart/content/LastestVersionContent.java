package com.smart.content;

/**
 * The server's answer to ServerApi.getLatestVersion.
 */
public class LastestVersionContent extends BaseContent {
	private String version_code = "";
	private String force_update = "";
	private String version = "";
	private String notice = "";

	public String getVersion_code() {
		return version_code;
	}

	public void setVersion_code(String version_code) {
		this.version_code = version_code;
	}

	public String getForce_update() {
		return force_update;
	}

	public void setForce_update(String force_update) {
		this.force_update = force_update;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}
}
