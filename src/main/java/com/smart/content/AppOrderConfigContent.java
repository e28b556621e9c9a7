/*
 * Describes how apps are ordered and grouped. data is an AppOrderAndTypeContent that holds typed
 * app lists, plain company and function type names, and folders that map a folder name to a list
 * of app names. getAppBelongFolder searches those folders to find the folder an app sits in. Each
 * nested class implements Serializable and sets its own serialVersionUID.
 */
package com.smart.content;

import java.io.Serializable;
import java.util.ArrayList;

public class AppOrderConfigContent extends BaseContent implements Serializable {

    /**
     * Java serialization checks this value when reading, so changing it breaks reading instances
     * that were stored earlier.
     */
    private static final long serialVersionUID = 6102002053629846851L;

    /**
     * Stays null until setData is called.
     */
    private AppOrderAndTypeContent data = null;

    public AppOrderAndTypeContent getData() {
        return data;
    }

    public void setData(AppOrderAndTypeContent data) {
        this.data = data;
    }

    public static class AppOrderAndTypeContent implements Serializable {
        private static final long serialVersionUID = -5571734166811456959L;
        /**
         * All four lists start as null, and their getters return them without a null guard.
         */
        private ArrayList<AppOrderTypeContent> type_list = null;

        /**
         * company_type_list and function_type_list hold plain strings, while type_list holds
         * AppOrderTypeContent groups that each pair a type with its items.
         */
        private ArrayList<String> company_type_list = null;

        private ArrayList<String> function_type_list = null;

        // 文件夹名称
        private ArrayList<AppFolderContent> app_folder = null;

        public ArrayList<AppFolderContent> getApp_folder() {
            return app_folder;
        }

        public void setApp_folder(ArrayList<AppFolderContent> app_folder) {
            this.app_folder = app_folder;
        }

        public ArrayList<String> getCompany_type_list() {
            return company_type_list;
        }

        public void setCompany_type_list(ArrayList<String> company_type_list) {
            this.company_type_list = company_type_list;
        }

        public ArrayList<AppOrderTypeContent> getType_list() {
            return type_list;
        }

        public void setType_list(ArrayList<AppOrderTypeContent> type_list) {
            this.type_list = type_list;
        }

        public ArrayList<String> getFunction_type_list() {
            return function_type_list;
        }

        public void setFunction_type_list(ArrayList<String> function_type_list) {
            this.function_type_list = function_type_list;
        }

        /**
         * 判断该程序应用是否在文件夹中，不在就返回空
         * 
         * @param appName
         *            程序名称
         * @return 文件夹名称
         */
        public String getAppBelongFolder(String appName) {
            // When app_folder is null this skips the loop and returns null, the same result as
            // when no folder matches.
            if (app_folder != null) {
                // Folders are checked in list order and the first match wins, so an app listed in
                // two folders is reported under the earlier one.
                for (AppFolderContent folder : app_folder) {
                    // Uses ArrayList.contains, which matches whole names by equals and not
                    // substrings. For example, with a folder named "Tools" whose names are
                    // ["Mail","Notes"], the name "Mail" returns "Tools" and "Mai" matches nothing.
                    if (folder.getName().contains(appName)) {
                        return folder.getFolder();
                    }
                }
            }
            return null;
        }
    }

    /**
     * type defaults to "" and data_list to null, and both getters return the field as stored.
     */
    public static class AppOrderTypeContent implements Serializable {
        private static final long serialVersionUID = 5544359087356174646L;
        private String type = "";
        private ArrayList<AppOrderConfigItem> data_list = null;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public ArrayList<AppOrderConfigItem> getData_list() {
            return data_list;
        }

        public void setData_list(ArrayList<AppOrderConfigItem> data_list) {
            this.data_list = data_list;
        }

    }

    /**
     * Holds its own app_list of the same type, so items can be nested to any depth.
     */
    public static class AppOrderConfigItem implements Serializable {
        private static final long serialVersionUID = 3906619787304807001L;
        private String name = "";
        private ArrayList<AppOrderConfigItem> app_list = null;

        /**
         * Leaves app_list null and name as "".
         */
        public AppOrderConfigItem(){}

        /**
         * With isHasList true this starts app_list as an empty list, ready for children to be
         * added. With false, app_list stays null, so callers have to check it before adding.
         */
        public AppOrderConfigItem(String name, boolean isHasList){
            this.name = name;
            if (isHasList){
                app_list = new ArrayList<>();
            }
        }

        public ArrayList<AppOrderConfigItem> getApp_list() {
            return app_list;
        }

        public void setApp_list(ArrayList<AppOrderConfigItem> app_list) {
            this.app_list = app_list;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Links one folder name to the app names in it; getAppBelongFolder reads name and returns
     * folder.
     */
    public static class AppFolderContent implements Serializable{


        private static final long serialVersionUID = -7488836167704760161L;
        private String folder = "";
        /**
         * Starts as null. getAppBelongFolder calls contains on this list for every folder it
         * checks, so each folder needs a name list set.
         */
        private ArrayList<String> name  = null;

        public ArrayList<String> getName() {
            return name;
        }

        public void setName(ArrayList<String> name) {
            this.name = name;
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }
    }

}
