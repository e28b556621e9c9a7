/*
 * Searches tasks by keyword and integer type for the current user, whose id and token are read
 * from UserSession when the content is built, not at construction.
 */
package com.smart.request;

import com.smart.base.UserSession;
import com.smart.content.BaseContent;
import com.smart.content.UserProfile;
import com.smart.net.ServerApi;

public class ProfileRequest extends BaseRequest {
    private String keyword = "";
    private int type = 1;

    public ProfileRequest(int type, String keyword) {
        super();
        this.type = type;
        this.keyword = keyword;
    }

    @Override
    protected BaseContent buildContent() {
        UserProfile userProfile = UserSession.getCurrentUser();

        // With no logged-in user, no call is made and null is returned.
        if (userProfile != null) {
            return ServerApi.searchTasks(userProfile.getId(),
                    userProfile.getToken(), keyword, type);
        }

        return null;
    }
}
