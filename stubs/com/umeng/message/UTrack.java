// Stand-in for Umeng push (a cloud service): UTrack's alias answer.
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
