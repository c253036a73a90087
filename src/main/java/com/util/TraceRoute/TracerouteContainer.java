package com.util.TraceRoute;

/**
 * One hop of a traceroute: who answered, and in how many milliseconds.
 */
public class TracerouteContainer {
    private String hostname;
    private String ip;
    private float ms;
    private boolean isSuccessful;

    public TracerouteContainer(String hostname, String ip, float ms, boolean isSuccessful) {
        this.hostname = hostname;
        this.ip = ip;
        this.ms = ms;
        this.isSuccessful = isSuccessful;
    }

    public String getIp() {
        return ip;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * The hop as one line, e.g. "localhost (127.0.0.1) 0.05 ms", with "*" for the time when no
     * answer came.
     */
    @Override
    public String toString() {
        return hostname + " (" + ip + ") " + (isSuccessful ? ms + " ms" : "*");
    }
}
