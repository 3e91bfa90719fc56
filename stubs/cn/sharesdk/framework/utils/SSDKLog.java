// Stand-in for the host framework's logger, writing to android.util.Log.
package cn.sharesdk.framework.utils;

import android.util.Log;

public class SSDKLog {
    private static final SSDKLog LOG = new SSDKLog();

    public static SSDKLog b() {
        return LOG;
    }

    public void w(String msg) {
        Log.w("SSDKLog", msg);
    }

    public void d(Object msg) {
        Log.d("SSDKLog", String.valueOf(msg));
    }
}
