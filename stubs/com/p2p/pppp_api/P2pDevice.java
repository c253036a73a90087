// Stand-in for the camera at the far end of a PPCS or TUTK session: the device a test plays in
// place of a real one. Per session and channel, what the app writes the device reads and what the
// device sends the app reads. Not part of either SDK; their stand-ins carry bytes through it. It
// answers a PPCS password check itself, against the password it was added with.
package com.p2p.pppp_api;

import com.ixrelor.ipcam.lib.control.PpcsConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class P2pDevice {
    /** A TUTK channel carries three kinds of message, each on its own pipe: see tutk(). */
    public static final int VIDEO = 0, AUDIO = 1, IOCTRL = 2;

    private static final Map<String, P2pDevice> devices = new ConcurrentHashMap<>();
    private static final AtomicInteger sessions = new AtomicInteger();

    /** A TUTK message: type is the IO control type, or the frame number of a video or audio frame. */
    public static class Msg {
        public final int type;
        public final byte[] info;
        public final byte[] data;

        public Msg(int type, byte[] info, byte[] data) {
            this.type = type;
            this.info = info;
            this.data = data;
        }
    }

    private static class Pipe {
        final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        byte[] rest;
        int pos;
    }

    public final String id;
    public final String password;
    public volatile String ip = "10.0.0.2";
    public volatile int port = 32100;
    public volatile String name = "";
    /** LAN searches find the device while this is set. */
    public volatile boolean onLan;
    private volatile int session = -1;
    private final Map<Integer, Pipe> toApp = new ConcurrentHashMap<>();
    private final Map<Integer, Pipe> toDevice = new ConcurrentHashMap<>();

    private P2pDevice(String id, String password) {
        this.id = id;
        this.password = password;
    }

    /** Puts a device online under this id (a PPCS DID or a TUTK UID). */
    public static P2pDevice add(String id, String password) {
        P2pDevice device = new P2pDevice(id, password);
        devices.put(id, device);
        return device;
    }

    public static P2pDevice find(String id) {
        return id == null ? null : devices.get(id);
    }

    public static List<P2pDevice> all() {
        return new ArrayList<>(devices.values());
    }

    public static void removeAll() {
        for (P2pDevice device : all()) {
            device.leave();
        }
    }

    /** The device goes offline: its session ends and connects fail. */
    public void leave() {
        devices.remove(id, this);
        session = -1;
    }

    public boolean isConnected() {
        return session >= 0;
    }

    /** The pipe of a TUTK channel's messages of one kind. */
    public static int tutk(int channel, int kind) {
        return 100 + channel * 3 + kind;
    }

    /** Sends to the app: bytes on a PPCS channel, a Msg on a TUTK pipe. */
    public void send(int channel, Object data) {
        pipe(toApp, channel).queue.add(data);
    }

    /** What the app wrote next on the channel, or null after timeoutMs. */
    public Object receive(int channel, long timeoutMs) throws InterruptedException {
        return pipe(toDevice, channel).queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private static Pipe pipe(Map<Integer, Pipe> pipes, int channel) {
        return pipes.computeIfAbsent(channel, c -> new Pipe());
    }

    // the app's end, for the SDK stand-ins

    /** Starts a new session; what the old one left unread is dropped. */
    public synchronized int open() {
        int opened = sessions.incrementAndGet();
        // the old session's readers see it ended and let go of the pipes
        session = opened;
        for (Map<Integer, Pipe> pipes : Arrays.asList(toApp, toDevice)) {
            for (Pipe pipe : pipes.values()) {
                synchronized (pipe) {
                    pipe.queue.clear();
                    pipe.rest = null;
                }
            }
        }
        return opened;
    }

    public boolean isSession(int handle) {
        return handle >= 0 && session == handle;
    }

    public void close(int handle) {
        if (session == handle) {
            session = -1;
        }
    }

    public void write(int channel, Object data) {
        ByteBuffer command = channel == 0 ? ByteBuffer.wrap((byte[]) data).order(ByteOrder.LITTLE_ENDIAN) : null;
        if (command != null && command.getInt(8) == PpcsConnection.CMD_CHECK_PASSWORD) {
            String given = new String((byte[]) data, AVIOCtrlHead.SIZE, command.getInt(4), StandardCharsets.UTF_8);
            AVIOCtrlHead head = new AVIOCtrlHead();
            head.cmdType = PpcsConnection.CMD_CHECK_PASSWORD;
            send(0, head.pack(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(password.equals(given) ? 0 : -1).array()));
            return;
        }
        pipe(toDevice, channel).queue.add(data);
    }

    public Msg take(int channel, int timeoutMs) {
        try {
            return (Msg) pipe(toApp, channel).queue.poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Reads size[0] bytes of the channel's byte stream into buf, waiting up to timeoutMs (no limit
     * when negative). size[0] is set to the bytes read; returns 0, -3 on timeout or -12 when the
     * session ended.
     */
    public int read(int handle, int channel, byte[] buf, int[] size, int timeoutMs) {
        Pipe pipe = pipe(toApp, channel);
        int want = Math.min(size[0], buf.length);
        int got = 0;
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (pipe) {
            while (got < want) {
                if (!isSession(handle)) {
                    size[0] = got;
                    return -12;
                }
                if (pipe.rest == null || pipe.pos == pipe.rest.length) {
                    Object next = null;
                    try {
                        next = pipe.queue.poll(20, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // counts as a wait that got nothing
                    }
                    if (next == null && timeoutMs >= 0 && System.currentTimeMillis() > end) {
                        size[0] = got;
                        return -3;
                    }
                    if (next != null) {
                        pipe.rest = (byte[]) next;
                        pipe.pos = 0;
                    }
                    continue;
                }
                int n = Math.min(want - got, pipe.rest.length - pipe.pos);
                System.arraycopy(pipe.rest, pipe.pos, buf, got, n);
                pipe.pos += n;
                got += n;
            }
        }
        size[0] = got;
        return 0;
    }
}
