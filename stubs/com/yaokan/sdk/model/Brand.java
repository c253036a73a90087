// Stand-in for the IR code cloud SDK: a brand of remote-controlled devices.
package com.yaokan.sdk.model;

public class Brand {
    private int bid;
    private String name;
    private int common;

    public int getBid() {
        return bid;
    }

    public String getName() {
        return name;
    }

    public int getCommon() {
        return common;
    }
}
