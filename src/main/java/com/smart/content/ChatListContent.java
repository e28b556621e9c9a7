/*
 * Response holder carrying a list of GroupChatContent as data, null until setData is called.
 */
package com.smart.content;

import java.util.ArrayList;

public class ChatListContent extends BaseContent{
    private ArrayList<GroupChatContent> data=null;

    public void setData(ArrayList<GroupChatContent> data) {
        this.data = data;
    }

    public ArrayList<GroupChatContent> getData() {
        return data;
    }


}
