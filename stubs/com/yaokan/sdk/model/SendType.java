// Stand-in for the IR code cloud SDK: how the blaster sends a code.
package com.yaokan.sdk.model;

public enum SendType {
    Infrared
}
