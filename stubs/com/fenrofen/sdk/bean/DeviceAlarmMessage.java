// Stand-in for the camera cloud SDK's alarm bean: one alarm a camera recorded.
package com.fenrofen.sdk.bean;

public class DeviceAlarmMessage {
    private final long msgID;
    private final String createDate;
    private final String imgUrl;

    public DeviceAlarmMessage(long msgID, String createDate, String imgUrl) {
        this.msgID = msgID;
        this.createDate = createDate;
        this.imgUrl = imgUrl;
    }

    public long getMsgID() {
        return msgID;
    }

    /** yyyy-MM-dd HH:mm:ss */
    public String getCreateDate() {
        return createDate;
    }

    /** The alarm's pictures, comma-separated. */
    public String getImgUrl() {
        return imgUrl;
    }
}
