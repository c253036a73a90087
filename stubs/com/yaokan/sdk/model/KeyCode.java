// Stand-in for the IR code cloud SDK: one key of a remote control, with its IR code (srcCode: two
// digits of bit rate, then the code to send).
package com.yaokan.sdk.model;

public class KeyCode {
    private String kn;
    private String srcCode;
    private String shortCode;
    private int order;

    public String getKn() {
        return kn;
    }

    public String getSrcCode() {
        return srcCode;
    }

    public String getShortCode() {
        return shortCode;
    }

    public int getOrder() {
        return order;
    }
}
