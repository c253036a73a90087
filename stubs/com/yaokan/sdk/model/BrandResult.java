// Stand-in for the IR code cloud SDK: the cloud's answer listing Brand entries.
package com.yaokan.sdk.model;

import java.util.List;

public class BrandResult extends BaseResult {
    private final List<Brand> rs;

    public BrandResult(List<Brand> rs) {
        this.rs = rs;
    }

    public List<Brand> getRs() {
        return rs;
    }
}
