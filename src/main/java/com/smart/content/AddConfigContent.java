/*
 * Holds a list of ApplicationConfigContent.ApplicationConfigItem entries in data. The getter and
 * setter pass it through unchanged, so data stays null until setData is called.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class AddConfigContent extends BaseContent implements Serializable
{

    private ArrayList<ApplicationConfigContent.ApplicationConfigItem> data = null;

    public ArrayList<ApplicationConfigContent.ApplicationConfigItem> getData()
    {
        return data;
    }

    public void setData(ArrayList<ApplicationConfigContent.ApplicationConfigItem> data)
    {
        this.data = data;
    }


}
