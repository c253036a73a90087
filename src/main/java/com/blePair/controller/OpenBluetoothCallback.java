package com.blePair.controller;

/**
 * Told by MainActivity when the screen that asks to turn Bluetooth on has returned.
 */
public class OpenBluetoothCallback {
    public void onResult() {
    }
}
