// Stand-in for Umeng push (a cloud service): a push message, with the fields the app reads.
package com.umeng.message.entity;

public class UMessage {
    public String title;
    public String text;
    public String ticker;
    public String custom;
    public String display_type;
    public String after_open;

    @Override
    public String toString() {
        return "UMessage{title=" + title + ", text=" + text + ", display_type=" + display_type + "}";
    }
}
