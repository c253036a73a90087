// Stand-in for the IR code cloud SDK: a kind of remote-controlled device (tid 7: air conditioner).
package com.yaokan.sdk.model;

public class DeviceType {
    private int tid;
    private String name;

    public int getTid() {
        return tid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return tid + ":" + name;
    }
}
