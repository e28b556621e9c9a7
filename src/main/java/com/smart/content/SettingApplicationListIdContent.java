package com.smart.content;

/**
 * The server's answer to ServerApi.saveApproverSetting.
 */
public class SettingApplicationListIdContent extends UploadFileContent {
}
