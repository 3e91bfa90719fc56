/*
 * Tests XiaomiAuthHelper under Robolectric against a loopback account server. setUp builds a
 * Xiaomi device with account alice, a started activity and a fresh helper, and puts the server
 * address in xmaccount.baseUrl. The authorize method collects whatever reaches either listener
 * into the shared answers list, then waits for exactly one entry and returns it, so successes and
 * failures are compared as plain values. Each test changes one input at a time and checks the
 * error text, or uses the issued token for the open id and profile calls.
 */
package cn.sharesdk.xmaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.authorize.AuthorizeListener;

import com.xiaomi.account.openauth.XiaomiAccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XiaomiAuthHelperTest {
    /**
     * Its name "alice" is what the profile returns; errorsFromTheSdk removes it to force a cancel.
     */
    private final Account account = new Account("alice", "com.xiaomi");
    /**
     * Both listener pairs append here; authorize removes the one entry it checks, so each call
     * starts with an empty list.
     */
    private final List<Object> answers = new ArrayList<Object>();
    private Activity activity;
    private XiaomiAuthHelper helper;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountManager.get(activity).addAccountExplicitly(account, null, null);
        ShareSDK.setActivity(activity);
        System.setProperty("xmaccount.baseUrl", XiaomiAccountServer.start());
        // A new helper per test, so settings changed in one test do not reach the next.
        helper = new XiaomiAuthHelper();
        // Must parse as a number above zero: "not a number" gives NumberFormatException and "0"
        // gives invalid app id.
        helper.setAppId("2882303761517");
        helper.setRedirectUri("https://example.org/back");
        helper.setPlatform(new Platform());
        helper.setListener(new PlatformActionListener() {
            public void onError(Platform platform, int action, Throwable t) {
                // The action comes first, so answers look like "1 java.lang.Throwable: message",
                // since Throwable.toString prints the class name and the message.
                answers.add(action + " " + t);
            }

            public void onCancel(Platform platform, int action) {
                answers.add("cancel " + action);
            }
        });
    }

    /** Signs in and returns the one answer: a Bundle, or what the listeners were told instead. */
    private Object authorize() throws InterruptedException {
        helper.authorize(new AuthorizeListener() {
            public void onComplete(Bundle values) {
                answers.add(values);
            }

            public void onError(Throwable t) {
                answers.add(t);
            }
        });
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The list is the failure message, so a missing answer or a duplicate shows what arrived.
        assertEquals(String.valueOf(answers), 1, answers.size());
        return answers.remove(0);
    }

    @Test
    public void signInGivesTokenAndScopesFromSetScopes() throws Exception {
        Bundle values = (Bundle) authorize();
        assertNotNull(values.getString("access_token"));
        assertNotNull(values.getString("macKey"));
        assertEquals("mac", values.getString("tokenType"));
        // No setScopes call was made yet, so "1 3" is the helper's default.
        assertEquals("1 3", values.getString("scopes"));

        // From the next assert, "scope 3" becomes 3 while the plain numbers pass unchanged and
        // keep their order: "11000 3 1000 12001 2000".
        helper.setScopes(new String[] {"11000", "scope 3", "1000", "12001", "2000"});
        assertEquals("11000 3 1000 12001 2000", ((Bundle) authorize()).getString("scopes"));
    }

    @Test
    public void errorsBeforeTheSdkStarts() throws Exception {
        // The activity is restored afterwards so the later steps reach their own checks.
        ShareSDK.setActivity(null);
        assertEquals("1 java.lang.Throwable: Please set ShareSDK.setActivity() first", authorize());
        ShareSDK.setActivity(activity);

        helper.setAppId("not a number");
        assertTrue(String.valueOf(authorize()).startsWith("1 java.lang.NumberFormatException"));

        // The app id is still "not a number" here, so the expected message shows the device check
        // is made before the app id is parsed.
        ShadowBuild.setManufacturer("Google");
        assertEquals("1 java.lang.Throwable: Please use XiaoMi phone", authorize());
    }

    @Test
    public void errorsFromTheSdk() throws Exception {
        helper.setRedirectUri("");
        // The SDK returns a result with an error message instead of throwing, and the helper
        // prefixes it with "getToken error".
        assertEquals("1 java.lang.Throwable: getToken error redirect url is empty", authorize());

        helper.setAppId("0");
        // The redirect URI is still empty, but the SDK checks the app id before the redirect URL,
        // so only this error shows.
        assertEquals("1 com.xiaomi.account.openauth.XMAuthericationException: invalid app id 0", authorize());

        AccountManager.get(activity).removeAccountExplicitly(account);
        // The account check comes first in the SDK, so with app id 0 and an empty redirect the
        // OperationCanceledException arrives as onCancel with action 1.
        assertEquals("cancel 1", authorize());
    }

    @Test
    public void openIdIsStablePerAccountAndApp() throws Exception {
        // The server derives the open id from the app id and the account name only, so a second
        // sign-in with a new token yields the same id.
        String openId = helper.getUnionId(((Bundle) authorize()).getString("access_token"));
        assertNotNull(openId);
        assertEquals(openId, helper.getUnionId(((Bundle) authorize()).getString("access_token")));
        // The server answers 401 to a token it never issued, and the helper returns null for that.
        assertNull(helper.getUnionId("nobody issued this"));
    }

    @Test
    public void profileNamesTheAccountOnlyForItsMacKey() throws Exception {
        Bundle values = (Bundle) authorize();
        String token = values.getString("access_token");
        assertEquals("{\"name\":\"alice\"}", helper.getUserInfo(token, values.getString("macKey"), "HmacSha1"));
        // A wrong key still returns the server's error body containing "invalid mac key", not an
        // exception.
        assertTrue(helper.getUserInfo(token, "wrong", "HmacSha1").contains("invalid mac key"));
    }
}
