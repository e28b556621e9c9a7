/*
 * Groups application config entries into six named lists and answers whether an entry is already
 * in the always_app list. Each list getter creates and stores an empty list on first read when its
 * field is null, so the getters never return null. A setter can still store null, and the next
 * getter call then replaces it with a new empty list. isExistAlwaysList reads through
 * getAlways_app, so checking membership on a fresh instance leaves always_app as an empty list.
 */
package com.smart.content;

import com.alibaba.fastjson.annotation.JSONField;
import com.smart.content.ApplicationConfigContent.ApplicationConfigItem;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationNewContent extends BaseContent implements Serializable {

    /**
     * Fields stay null until they are set or first read through a getter; read them through the
     * getters, not directly, to get the non-null guarantee.
     */
    private ArrayList<ApplicationConfigItem> always_app;
    private ArrayList<ApplicationConfigItem> co_work_app;
    private ArrayList<ApplicationConfigItem> crm_app;
    private ArrayList<ApplicationConfigItem> workflow_app;
    private ArrayList<ApplicationConfigItem> custom_app;
    private ArrayList<ApplicationConfigItem> ohter_app;

    public ArrayList<ApplicationConfigItem> getAlways_app() {
        if(always_app==null){
            always_app=new ArrayList<ApplicationConfigItem>();
        }
        return always_app;
    }

    public void setAlways_app(ArrayList<ApplicationConfigItem> always_app) {
        this.always_app = always_app;
    }

    public ArrayList<ApplicationConfigItem> getCo_work_app() {
        if(co_work_app==null){
            co_work_app=new ArrayList<ApplicationConfigItem>();
        }
        return co_work_app;
    }

    public void setCo_work_app(ArrayList<ApplicationConfigItem> co_work_app) {
        this.co_work_app = co_work_app;
    }

    public ArrayList<ApplicationConfigItem> getCrm_app() {
        if(crm_app==null){
            crm_app=new ArrayList<ApplicationConfigItem>();
        }
        return crm_app;
    }

    public void setCrm_app(ArrayList<ApplicationConfigItem> crm_app) {
        this.crm_app = crm_app;
    }

    public ArrayList<ApplicationConfigItem> getWorkflow_app() {
        if(workflow_app==null){
            workflow_app=new ArrayList<ApplicationConfigItem>();
        }
        return workflow_app;
    }

    public void setWorkflow_app(ArrayList<ApplicationConfigItem> workflow_app) {
        this.workflow_app = workflow_app;
    }

    public ArrayList<ApplicationConfigItem> getCustom_app() {
        if(custom_app==null){
            custom_app=new ArrayList<ApplicationConfigItem>();
        }
        return custom_app;
    }

    public void setCustom_app(ArrayList<ApplicationConfigItem> custom_app) {
        this.custom_app = custom_app;
    }

    public ArrayList<ApplicationConfigItem> getOhter_app() {
        if(ohter_app==null){
            ohter_app=new ArrayList<ApplicationConfigItem>();
        }
        return ohter_app;
    }

    public void setOhter_app(ArrayList<ApplicationConfigItem> ohter_app) {
        this.ohter_app = ohter_app;
    }

    /**
     * Excluded from fastjson output. An entry counts as present only when both app_id and name
     * match by String.equals, so an entry with the same app_id but another name does not count.
     * Example: with always_app holding {app_id "3", name "Mail"}, the item {"3", "Mail"} returns
     * true and {"3", "Chat"} returns false. An empty list returns false without looping; otherwise
     * the scan is linear and stops at the first match.
     */
    @JSONField(serialize = false)
    public boolean isExistAlwaysList(ApplicationConfigItem item){
        if(getAlways_app().size()>0)
        {
            for (ApplicationConfigItem alwayItem : getAlways_app()) {
                if(alwayItem.getApp_id().equals(item.getApp_id())&&alwayItem.getName().equals(item.getName()))
                {
                    return true;
                }
            }
            return false;
        }else {
            return false;
        }

    }
}
