/*
 * Deletes the contents of the XML, audio, image, file and chat cache directories, then calls
 * ServerApi.cleanSuccessFeedback with the query and the type.
 */
package com.smart.request;

import com.smart.base.AppConstants;
import com.smart.base.CommonUtils;
import com.smart.content.BaseContent;
import com.smart.net.ServerApi;
import com.smart.service.ChatDataManager;

public class ReloadRequest extends BaseRequest {

	String query;
	String type;
		
	public ReloadRequest(String query,String type)
	{
		this.query = query;
		this.type = type;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		// clear local caches before the request
		CommonUtils.deleteDirectoryContents(AppConstants.XML_DIR);
		// The deletion runs on the background thread before the server call, so the files are gone
		// even if the call fails.
		CommonUtils.deleteDirectoryContents(AppConstants.AUDIO_DIR);
		CommonUtils.deleteDirectoryContents(AppConstants.IMAGE_DIR);
		CommonUtils.deleteDirectoryContents(AppConstants.FILE_DIR);

		CommonUtils.deleteDirectoryContents(ChatDataManager.getInstance().getCacheDirKey());
		
		return ServerApi.cleanSuccessFeedback(query, type);
	}

}
