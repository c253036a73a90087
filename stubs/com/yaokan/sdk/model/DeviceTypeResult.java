// Stand-in for the IR code cloud SDK: the cloud's answer listing DeviceType entries.
package com.yaokan.sdk.model;

import java.util.List;

public class DeviceTypeResult extends BaseResult {
    private final List<DeviceType> rs;

    public DeviceTypeResult(List<DeviceType> rs) {
        this.rs = rs;
    }

    public List<DeviceType> getRs() {
        return rs;
    }
}
