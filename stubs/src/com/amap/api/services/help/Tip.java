// Stand-in for the AMap SDK (com.amap.api), which is not served: one input tip.
package com.amap.api.services.help;

public class Tip {

    private final String name;

    public Tip(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
