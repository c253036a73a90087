// Stand-in for Espressif's ESPTouch library (not served on a registry). It sends the Wi-Fi
// credentials in one UDP datagram, [ssid length][password length] ssid password bssid, to
// DEVICE_PORT at the broadcast address of the phone's Wi-Fi network (from WifiManager's DHCP info),
// again every RESEND_MS until a device answers with any datagram or the time (system property
// "esptouch.timeout", ms) runs out. The device that answered is the result.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class EsptouchTask {
    public static final int DEVICE_PORT = 8266;
    private static final int RESEND_MS = 200;

    private final byte[] mPacket;
    private final Context mContext;
    private volatile boolean mCancelled = false;
    private volatile DatagramSocket mSocket;

    public EsptouchTask(String apSsid, String apBssid, byte[] apPassword, boolean isSsidHidden, Context context) {
        byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ssid.length);
        out.write(apPassword.length);
        out.write(ssid, 0, ssid.length);
        out.write(apPassword, 0, apPassword.length);
        byte[] bssid = (apBssid == null ? "" : apBssid).getBytes(StandardCharsets.UTF_8);
        out.write(bssid, 0, bssid.length);
        mPacket = out.toByteArray();
        mContext = context;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void interrupt() {
        mCancelled = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /** The device that answered, or null when none did in time or the task was interrupted. */
    public IEsptouchResult executeForResult() {
        long end = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 60000);
        try (DatagramSocket socket = new DatagramSocket()) {
            mSocket = socket;
            socket.setBroadcast(true);
            socket.setSoTimeout(RESEND_MS);
            InetAddress target = broadcastAddress();
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            while (!mCancelled && System.currentTimeMillis() < end) {
                socket.send(new DatagramPacket(mPacket, mPacket.length, target, DEVICE_PORT));
                try {
                    socket.receive(answer);
                    final InetAddress device = answer.getAddress();
                    return () -> device;
                } catch (SocketTimeoutException e) {
                    // no answer yet: send again
                }
            }
        } catch (IOException e) {
            // closed by interrupt(), or no network
        }
        return null;
    }

    private InetAddress broadcastAddress() throws IOException {
        DhcpInfo dhcp = ((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            address[i] = (byte) (broadcast >> (i * 8));
        }
        return InetAddress.getByAddress(address);
    }
}
