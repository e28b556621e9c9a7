/*
 * Carries a list of AiAppListContent entries, each holding a name, a route_url and a list of
 * aliases. Every getter turns a null field into an empty value instead of returning null.
 */
package com.smart.content;

import java.util.ArrayList;

public class AiAppContent extends BaseContent {

    private ArrayList<AiAppListContent> data;

    public ArrayList<AiAppListContent> getData() {
        // When data is unset, this returns a new empty list on each call, so items added to it are
        // not kept; call setData to store a list.
        return data == null ? new ArrayList<AiAppListContent>() : data;
    }

    public void setData(ArrayList<AiAppListContent> data) {
        this.data = data;
    }

    /**
     * Each entry extends BaseContent just as the outer list holder does, so one entry carries the
     * same inherited members as the whole response.
     */
    public static class AiAppListContent extends BaseContent {
        private String name;
        private String route_url;
        private ArrayList<String> aliases = null;

        /**
         * The string fields start empty here, but the setters accept null, so the getters still
         * guard against null.
         */
        public AiAppListContent() {
            name = "";
            route_url = "";
        }

        public ArrayList<String> getAliases() {
            // Like getData, this returns a new empty list when aliases is null, and that list is
            // not kept.
            return aliases == null ? new ArrayList<String>() : aliases;
        }

        public void setAliases(ArrayList<String> aliases) {
            this.aliases = aliases;
        }

        public String getRoute_url() {
            return route_url == null ? "" : route_url;
        }

        public void setRoute_url(String route_url) {
            this.route_url = route_url;
        }

        public String getName() {
            return name == null ? "" : name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
