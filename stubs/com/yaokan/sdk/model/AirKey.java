// Stand-in for the IR code cloud SDK: one value of an air conditioner's setting (mode "r", speed
// "s0", temperature "26"...).
package com.yaokan.sdk.model;

public class AirKey {
    private final String name;

    public AirKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
