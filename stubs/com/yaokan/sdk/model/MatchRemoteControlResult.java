// Stand-in for the IR code cloud SDK: the cloud's answer listing MatchRemoteControl entries.
package com.yaokan.sdk.model;

import java.util.List;

public class MatchRemoteControlResult extends BaseResult {
    private final List<MatchRemoteControl> rs;

    public MatchRemoteControlResult(List<MatchRemoteControl> rs) {
        this.rs = rs;
    }

    public List<MatchRemoteControl> getRs() {
        return rs;
    }
}
