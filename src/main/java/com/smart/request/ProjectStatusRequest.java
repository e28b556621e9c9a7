/*
 * Calls ServerApi.favOrUnFavProject with the project's id and the enabled flag. project.getId() is
 * read only when the background task runs, so project must be non-null by then.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.content.ProjectListContent.ProjectItemContent;
import com.smart.net.ServerApi;

public class ProjectStatusRequest extends BaseRequest
{
	private ProjectItemContent project = null;
	private boolean enabled = false;
	
	public ProjectStatusRequest(ProjectItemContent project,boolean enabled)
	{
		this.project = project;
		this.enabled = enabled;
	}
	
	@Override
	protected BaseContent buildContent() 
	{
		return ServerApi.favOrUnFavProject("", "",project.getId(),enabled);
	}


}
