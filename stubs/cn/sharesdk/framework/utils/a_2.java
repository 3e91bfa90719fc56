// Stand-in for the host framework's device check.
package cn.sharesdk.framework.utils;

import android.os.Build;

public class a_2 {
    /** True only on a Xiaomi device. */
    public static boolean a() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
