/*
 * Callbacks through which VoiceRecordHelper reports recording, upload, download and playback
 * events with the caller's tag; createRecordTag lets the receiver build the tag for an upload from
 * the PCM path, seconds and type.
 */
package com.smart.base;

import com.smart.content.UploadFileResultContent;

public interface VoiceRecordListener {
	public void onUploadResult(Object tag, UploadFileResultContent result, String uploadAmrFileName);
	public void onRecordEnd(Object tag);
	public void onRecordStart(Object tag);
	public void onUploadStart(Object tag);
	public void onUploadFailed(Object tag);
	public void onPlayStop(Object tag);
	public void onPlayStart(Object tag);
	public void onPlayError(Object tag);
	public void onDownloadRequired(Object tag);
	public Object createRecordTag(String pcmFilePath,int duration,int type);
	public void onPlayProgress(Object tag,int process);
}
