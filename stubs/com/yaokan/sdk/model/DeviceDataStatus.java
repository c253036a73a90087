// Stand-in for the IR code cloud SDK: what the blaster reports while learning a key.
package com.yaokan.sdk.model;

public enum DeviceDataStatus {
    DATA_LEARNING_SUCCESS,
    DATA_LEARNING_FAILED
}
