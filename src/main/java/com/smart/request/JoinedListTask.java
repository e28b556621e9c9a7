/*
 * Joins two string lists with "|" and sends them, with type and code, to
 * ServerApi.createFileFolder, passing null as its third and sixth arguments.
 */
package com.smart.request;

import com.smart.content.BaseContent;
import com.smart.net.ServerApi;

import java.util.ArrayList;

public class JoinedListTask extends BaseRequest {

    private String type;
    private String code;
    private ArrayList<String> itemsA;
    private ArrayList<String> itemsB;

    public JoinedListTask(String type, String code, ArrayList<String> itemsA, ArrayList<String> itemsB) {
        this.type = type;
        this.code = code;
        this.itemsA = itemsA;
        this.itemsB = itemsB;
    }

    @Override
    protected BaseContent buildContent() {
        // The separator is written after every element except the last, so ["a","b","c"] becomes
        // "a|b|c"; a null or empty list yields "".
        StringBuilder dataA = new StringBuilder();
        if(itemsA != null) {
            for(int i = 0; i < itemsA.size(); i ++) {
                dataA.append(itemsA.get(i));
                if(i != itemsA.size() - 1)
                    dataA.append("|");
            }
        }
        StringBuilder dataB = new StringBuilder();
        if(itemsB != null) {
            for(int i = 0; i < itemsB.size(); i ++) {
                dataB.append(itemsB.get(i));
                if(i != itemsB.size() - 1)
                    dataB.append("|");
            }
        }

        BaseContent content = ServerApi.createFileFolder(type, code, null, dataA.toString(), dataB.toString(), null);
        return content;
    }
}
