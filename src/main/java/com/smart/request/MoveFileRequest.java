package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

/**
 * Moves a file into another folder; the folder's kind (folder_special) goes along with its id.
 */
public class MoveFileRequest extends BaseRequest {

	private final String fileId;
	private final String toFolderId;
	private final String folderSpecial;

	public MoveFileRequest(String fileId, String toFolderId, String folderSpecial) {
		this.fileId = fileId;
		this.toFolderId = toFolderId;
		this.folderSpecial = folderSpecial;
	}

	@Override
	protected BaseContent buildContent() {
		return ServerApi.moveFile(profile.getId(), profile.getToken(), fileId, toFolderId, folderSpecial);
	}
}
