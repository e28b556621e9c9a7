/*
 * Wraps a login response's profile and, on read, copies the response's non-empty JWT into that
 * profile.
 */
package com.smart.content;

public class UserLoginContent extends BaseContent{
    private UserProfile data;

    public void setData(UserProfile data) {
        this.data = data;
    }

    public UserProfile getData() {
        if (data != null && !getJwt().equals("")) {
            data.setJwt(getJwt());
        }
        return data;
    }
}
