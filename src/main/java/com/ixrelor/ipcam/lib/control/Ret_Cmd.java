package com.ixrelor.ipcam.lib.control;

/**
 * A command reply from the device. The readers reuse their type array, so the type is copied.
 */
public class Ret_Cmd {
    public int cmdtype;
    public byte[] data;

    public Ret_Cmd(int[] type, byte[] data) {
        this.cmdtype = type[0];
        this.data = data;
    }
}
