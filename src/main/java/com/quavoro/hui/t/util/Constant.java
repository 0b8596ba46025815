/*
 * Holds public static settings that are not final, so any class can read or reassign them at run
 * time; the timer starts out null.
 */
package com.quavoro.hui.t.util;

import java.util.Timer;

public class Constant {
    //版本号，与AndroidManifest的versionName一致，供JS的checkVer读取
    public static String Version = "1.0";
    //是否显示插屏广告
    public static boolean Tanping = true;
    //全局定时器
    public static Timer globaltimer = null;
}
