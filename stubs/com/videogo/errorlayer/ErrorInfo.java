// Stand-in for the Ezviz SDK's ErrorInfo: the error a player reports with a failed play, by its
// code.
package com.videogo.errorlayer;

public class ErrorInfo {
    public int errorCode;
}
