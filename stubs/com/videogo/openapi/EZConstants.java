// Stand-in for the Ezviz SDK's EZConstants: the PTZ commands and actions, and the messages the
// stand-in EZPlayer sends to the handler it is given (the numbers EzvizVideoView handles).
package com.videogo.openapi;

public class EZConstants {
    public static final int MSG_PLAY_SUCCESS = 102;
    /** obj: the ErrorInfo, or null. */
    public static final int MSG_PLAY_FAIL = 103;
    public static final int MSG_TALK_START_SUCCESS = 113;
    public static final int MSG_TALK_START_FAIL = 114;
    public static final int MSG_TALK_STOP = 115;
    public static final int MSG_STOP_SUCCESS = 133;
    /** A playback reached the end of its span. */
    public static final int MSG_PLAYBACK_FINISH = 201;

    public enum EZPTZCommand {
        EZPTZCommandUp, EZPTZCommandLeft, EZPTZCommandRight, EZPTZCommandDown
    }

    public enum EZPTZAction {
        EZPTZActionSTART, EZPTZActionSTOP
    }
}
