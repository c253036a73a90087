// Stand-in for the IR code cloud SDK: a remote control of one brand and device type, with its keys.
package com.yaokan.sdk.model;

import java.util.HashMap;

/**
 * Holds a remote's fields, which JSON parsing fills; rcCommand maps key names to their KeyCode.
 */
public class RemoteControl extends BaseResult {
    private String rid;
    private String name;
    private int tid;
    private int bid;
    private String beRmodel;
    private String rmodel;
    private int zip;
    private int version;
    private HashMap<String, KeyCode> rcCommand;

    public String getRid() {
        return rid;
    }

    public String getName() {
        return name;
    }

    public int gettId() {
        return tid;
    }

    public int getBid() {
        return bid;
    }

    public String getBeRmodel() {
        return beRmodel;
    }

    public String getRmodel() {
        return rmodel;
    }

    public int getZip() {
        return zip;
    }

    public int getVersion() {
        return version;
    }

    public HashMap<String, KeyCode> getRcCommand() {
        return rcCommand;
    }

    @Override
    public String toString() {
        return "RemoteControl{rid=" + rid + ", name=" + name + "}";
    }
}
