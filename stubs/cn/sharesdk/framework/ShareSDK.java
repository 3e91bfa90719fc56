// Stand-in for the host framework's entry point: it only keeps the activity that authorization starts from.
package cn.sharesdk.framework;

import android.app.Activity;

public class ShareSDK {
    private static Activity authActivity;

    public static void setActivity(Activity activity) {
        authActivity = activity;
    }

    public static Activity getAuthActivity() {
        return authActivity;
    }
}
