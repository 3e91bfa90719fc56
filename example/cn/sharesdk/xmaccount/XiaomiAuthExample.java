/*
 * Runs one full Xiaomi sign-in with XiaomiAuthHelper under Robolectric and prints every answer. It
 * fakes a Xiaomi device and a signed-in account, points the helper at a loopback account server
 * through the xmaccount.baseUrl property, and starts authorize. It then pumps the main looper
 * until a callback has printed. Each callback ends in print, which sets the shared answered flag
 * that stops the wait; the success path first prints the bundle entries and the open id.
 */
package cn.sharesdk.xmaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import com.xiaomi.account.openauth.XiaomiAccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part: a Xiaomi device with the account -Dxm.account signed in, then a sign-in with
 * -Dxm.appId, -Dxm.redirectUri and -Dxm.scopes (comma separated), then the open id and the profile
 * from the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiAuthExample {
    /**
     * Set only by print and polled by the wait loop at the end of run, so the first final callback
     * ends the wait.
     */
    private boolean answered;

    @Test
    public void run() throws Exception {
        // The helper rejects other makers with "Please use XiaoMi phone", so this must come before
        // authorize.
        ShadowBuild.setManufacturer("Xiaomi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The account type must be "com.xiaomi" for the sign-in to find it; if -Dxm.account is
        // unset, the null name makes the Account constructor throw IllegalArgumentException.
        AccountManager.get(activity).addAccountExplicitly(new Account(System.getProperty("xm.account"), "com.xiaomi"), null, null);
        ShareSDK.setActivity(activity);
        // Must be set before the helper makes its open id and profile requests; start returns the
        // same URL on later calls.
        System.setProperty("xmaccount.baseUrl", XiaomiAccountServer.start());

        final XiaomiAuthHelper helper = XiaomiAuthHelper.getInstance();
        helper.setAppId(System.getProperty("xm.appId"));
        helper.setRedirectUri(System.getProperty("xm.redirectUri"));
        String scopes = System.getProperty("xm.scopes");
        // An unset property passes null; -Dxm.scopes=1,3 gives {"1","3"}, and spaces around commas
        // are kept inside each entry.
        helper.setScopes(scopes == null ? null : scopes.split(","));
        helper.setPlatform(new Platform());
        // Per the tests, cancellations and errors from before or inside the SDK reach this
        // listener with action 1, not the AuthorizeListener.
        helper.setListener(new PlatformActionListener() {
            public void onError(Platform platform, int action, Throwable t) {
                print("error: " + t);
            }

            public void onCancel(Platform platform, int action) {
                print("cancelled");
            }
        });
        // Both network calls run inside onComplete, so answered is set only after the profile
        // request returns.
        helper.authorize(new AuthorizeListener() {
            public void onComplete(Bundle values) {
                for (String key : values.keySet()) {
                    System.out.println(key + " = " + values.getString(key));
                }
                String token = values.getString("access_token");
                System.out.println("openId = " + helper.getUnionId(token));
                // The macKey must be the one issued with this token, or the profile answer carries
                // "invalid mac key" instead of the name.
                print("profile = " + helper.getUserInfo(token, values.getString("macKey"), values.getString("macAlgorithm")));
            }

            public void onError(Throwable t) {
                print("error: " + t);
            }
        });
        // At most 500 rounds of about 10 ms each; idling the main looper runs tasks posted there
        // so callbacks can fire; if none fires, run simply returns.
        for (int i = 0; i < 500 && !answered; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private void print(String line) {
        System.out.println(line);
        answered = true;
    }
}
