package com.ixrelor.ipcam.lib.control;

/**
 * 发往设备的一条命令: cmdid is the caller's own number for it, cmdtype the type the device reads
 * and data its body.
 */
public class CMD_Head {
    public String did;
    public int cmdid;
    public int cmdtype;
    public byte[] data;

    public CMD_Head(String did, int cmdid, int cmdtype, byte[] data) {
        this.did = did;
        this.cmdid = cmdid;
        this.cmdtype = cmdtype;
        this.data = data;
    }
}
