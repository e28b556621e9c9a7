/*
 * Response holder for a group chat check: data wraps a list of GroupChatContent, and neither the
 * wrapper nor the list is created by default, so either can be null.
 */
package com.smart.content;

import java.util.ArrayList;

public class ChatCheckContent extends BaseContent {

    private GroupChatWrapper data;

    public GroupChatWrapper getData() {
        return data;
    }

    public void setData(GroupChatWrapper data) {
        this.data = data;
    }

    public static class GroupChatWrapper{
        ArrayList<GroupChatContent> groupChats;

        public ArrayList<GroupChatContent> getGroupChats() {
            return groupChats;
        }

        public void setGroupChats(ArrayList<GroupChatContent> groupChats) {
            this.groupChats = groupChats;
        }
    }
}
