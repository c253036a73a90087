package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Bodies of the IO control commands, little-endian.
 */
public class AVIOCTRLDEFs {

    static ByteBuffer body(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** STimeDay: year (short), month, day, weekday, hour, minute, second, in GMT. */
    public static byte[] timeDay(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        c.setTimeInMillis(millis);
        return body(8).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1))
                .put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE))
                .put((byte) c.get(Calendar.SECOND)).array();
    }

    /** channel, 4 reserved bytes */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel) {
            return body(8).putInt(channel).array();
        }
    }

    /** channel, command, param, STimeDay (8 bytes as given), 4 reserved bytes */
    public static class SMsgAVIoctrlPlayRecord {
        public static byte[] parseContent(int channel, int command, int param, byte[] time) {
            return body(24).putInt(channel).putInt(command).putInt(param).put(time, 0, Math.min(8, time.length)).array();
        }
    }

    /** channel, start and end STimeDay, event type, status, 2 reserved bytes */
    public static class SMsgAVIoctrlListEventReq {
        public static byte[] parseConent(int channel, long startTime, long endTime, byte event, byte status) {
            return body(24).putInt(channel).put(timeDay(startTime)).put(timeDay(endTime)).put(event).put(status).array();
        }
    }

    /** control, speed, point, limit, aux, channel, 2 reserved bytes */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }
}
