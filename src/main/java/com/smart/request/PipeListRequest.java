/*
 * Adds followers to a task: the user ids are joined with pipes and sent with the tag and mode
 * given to the constructor through ServerApi.addTaskFollowers.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class PipeListRequest extends BaseRequest {

    private String tag = "";
    private ArrayList<String> values = null;
    private String mode = "";

    /**
     * The second argument becomes mode and the third the list of ids.
     */
    public PipeListRequest(String id, String delId, ArrayList<String> array) {
        super();
        this.tag = id;
        this.mode = delId;
        this.values = array;
    }

    /**
     * Each entry is followed by "|" and the last one is then removed, so ["a","b","c"] becomes
     * "a|b|c". A null or empty list gives an empty string, and the call is still made.
     */
    private String joinWithPipes(ArrayList<String> inputs) {
        StringBuilder builder = new StringBuilder();
        if (inputs == null || inputs.size() == 0) {
            return builder.toString();
        }

        for (String one : inputs) {
            builder.append(one).append("|");
        }

        builder.deleteCharAt(builder.length() - 1);

        return builder.toString();
    }

    @Override
    protected BaseContent buildContent() {
        String userIds = joinWithPipes(values);
        return ServerApi.addTaskFollowers("", "", tag, userIds, mode);
    }
}
