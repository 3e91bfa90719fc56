// Stand-in for the Xiaomi account SDK's sign-in. No network and no page: the account signed in
// on the device (type "com.xiaomi" in its AccountManager) grants the request at once.
package com.xiaomi.account.openauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class XiaomiOAuthorize {
    /** What was issued, for the account server: token to {app id, account name, mac key}. */
    static final Map<String, String[]> ISSUED = new ConcurrentHashMap<String, String[]>();

    private long appId;
    private String redirectUrl;
    private int[] scope = new int[0];

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        this.scope = scope;
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(final Activity activity) {
        return () -> {
            Account[] accounts = AccountManager.get(activity).getAccountsByType("com.xiaomi");
            if (accounts.length == 0) {
                throw new OperationCanceledException("no Xiaomi account signed in");
            }
            if (appId <= 0) {
                throw new XMAuthericationException("invalid app id " + appId);
            }
            if (redirectUrl == null || redirectUrl.isEmpty()) {
                return new XiaomiOAuthResults("redirect url is empty", null, null, null, null, null, null);
            }
            String token = randomHex();
            String macKey = randomHex();
            ISSUED.put(token, new String[] {String.valueOf(appId), accounts[0].name, macKey});
            String scopes = Arrays.stream(scope).mapToObj(String::valueOf).collect(Collectors.joining(" "));
            return new XiaomiOAuthResults(null, token, "7776000", scopes, "mac", macKey, "HmacSha1");
        };
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
