// Stand-in for the myTarget ads SDK (com.my.target): its global settings; the stand-in has no debug output.
package com.my.target.common;

public final class MyTargetManager {
    private static boolean debugMode;

    private MyTargetManager() {
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }
}
