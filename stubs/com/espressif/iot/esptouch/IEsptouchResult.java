// Stand-in for Espressif's ESPTouch library (not served on a registry): the answer of the device
// that took the Wi-Fi credentials.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    InetAddress getInetAddress();
}
