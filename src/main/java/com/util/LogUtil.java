/*
 * Tags a message with its module name and forwards it to the module set by setLogModule, which
 * must run first; log("net", "up") sends "[net] up".
 */
package com.util;

import com.raltalix.module.LogUtilModule;

public class LogUtil {
    private static LogUtilModule _logUtilModule;

    public static  void setLogModule(LogUtilModule logUtilModule)
    {
        _logUtilModule = logUtilModule;
    }

    public static void log(String module, String str) {
        String logStr = "[" + module + "] " + str;
        _logUtilModule.sendLog(logStr);
    }
}
