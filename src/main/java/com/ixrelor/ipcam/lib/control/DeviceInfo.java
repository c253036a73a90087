/*
 * Plain holder of version numbers, remote and local address and port, a mode and an error.
 */
package com.ixrelor.ipcam.lib.control;

public class DeviceInfo {
    public int apiVersion;
    public int firmVersion;
    public String remoteip;
    public int remoteport;
    public String localip;
    public int localport;
    public int mode;
    public int error;
}
