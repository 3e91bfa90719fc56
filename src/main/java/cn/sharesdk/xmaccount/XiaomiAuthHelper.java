/*
 * Runs the Xiaomi account OAuth login for a ShareSDK platform, and afterwards fetches the
 * account's openId and profile with the token it got. authorize() checks its preconditions, builds
 * an XiaomiOAuthorize request from the app id, redirect URI and scopes set earlier, and starts it.
 * executeFuture waits for that result on a cached thread pool, then passes it to handleResults,
 * which packs the token fields into a Bundle for the AuthorizeListener. Failures and cancellation
 * go to the PlatformActionListener from setListener, with action code 1. The setters must be
 * called before authorize(), and getUnionId and getUserInfo are separate blocking calls that take
 * the resulting access token.
 */
package cn.sharesdk.xmaccount;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.a.b;
import cn.sharesdk.framework.authorize.AuthorizeHelper;
import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.c;
import cn.sharesdk.framework.authorize.d;
import cn.sharesdk.framework.authorize.e;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.SSDKLog;
import cn.sharesdk.framework.utils.a_2;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;
import com.mob.tools.utils.Hashon;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class XiaomiAuthHelper implements AuthorizeHelper {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile XiaomiAuthHelper instance;

    private String appId;
    private String redirectUri;
    private String[] scopes;
    /**
     * Waiting tasks run here rather than on AsyncTask's default serial executor, so one blocked
     * getResult call does not hold up other AsyncTasks.
     */
    private Executor executor = Executors.newCachedThreadPool();
    /**
     * Receives errors and cancellation from authorize and onPostExecute; while it is null, those
     * outcomes are not reported to anyone.
     */
    private PlatformActionListener listener;
    private Platform platform;

    /**
     * Set from onPostExecute to the most recent successful result; each later success overwrites
     * it.
     */
    private XiaomiOAuthResults xiaomiResults;
    private AsyncTask asyncTask;
    private final String authorizeTag = "authorize";
    private final String userInfoTag = "userinfo";
    /**
     * Can be overridden with the system property xmaccount.baseUrl. openIdTag and profileTag are
     * appended to it to form the request URLs.
     */
    private final String baseUrl = System.getProperty("xmaccount.baseUrl", "https://open.account.xiaomi.com/user/");
    private final String openIdTag = "openidV2";
    private final String profileTag = "profile";

    /**
     * The constructor is public, so new XiaomiAuthHelper() gives a separate object with its own
     * configuration that this method never returns.
     */
    public static XiaomiAuthHelper getInstance() {
        if (instance == null) {
            synchronized (XiaomiAuthHelper.class) {
                if (instance == null) {
                    instance = new XiaomiAuthHelper();
                }
            }
        }
        return instance;
    }

    public XiaomiAuthHelper() {

    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public void setListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    @Override
    public String getRedirectUri() {
        return redirectUri;
    }

    /**
     * These overrides return null: this helper supplies no web-view or SSO pieces, and login here
     * runs through authorize() instead.
     */
    @Override
    public AuthorizeListener getAuthorizeListener() {
        return null;
    }

    @Override
    public SSOListener getSSOListener() {
        return null;
    }

    @Override
    public e getSSOProcessor(d dVar) {
        return null;
    }

    @Override
    public String getAuthorizeUrl() {
        return null;
    }

    @Override
    public c getAuthorizeWebviewClient(g gVar) {
        return null;
    }


    /**
     * 打开小米授权页面
     */
    public void authorize(AuthorizeListener authorizeListener) {
        try {
            // If this check fails, or no auth activity is set, nothing is started and the listener
            // gets error code 1 with a message.
            if (a_2.a()) {
                Activity activity = ShareSDK.getAuthActivity();
                if (activity != null) {
                    SSDKLog.b().w("XiaoMiHelper authorize getAppId()===> " + getAppId());
                    SSDKLog.b().w("XiaoMiHelper authorize getRedirectUri()()===> " + getRedirectUri());
                    // Long.parseLong throws NumberFormatException when the app id is null or not
                    // numeric; the outer catch then reports it to the listener with action code 1.
                    XiaomiOAuthorize xiaomiOAuthorize = new XiaomiOAuthorize()
                            .setAppId(Long.parseLong(getAppId()))
                            .setRedirectUrl(getRedirectUri())
                            .setScope(buildScopeArray());
                    // startGetAccessToken returns a future at once. The blocking wait happens in
                    // executeFuture, so authorize returns before the user finishes logging in.
                    XiaomiOAuthFuture<XiaomiOAuthResults> future =
                            xiaomiOAuthorize.startGetAccessToken(activity);
                    executeFuture(future, authorizeListener, authorizeTag);
                } else {
                    if (listener != null) {
                        Throwable throwable = new Throwable("Please set ShareSDK.setActivity() first");
                        listener.onError(getPlatform(), 1, throwable);
                    }
                }
            } else {
                if (listener != null) {
                    Throwable throwable = new Throwable("Please use XiaoMi phone");
                    listener.onError(getPlatform(), 1, throwable);
                }
            }
        } catch (Throwable t) {
            SSDKLog.b().d("XMAccountHelper auth fail ===> " + t);
            if (listener != null) {
                listener.onError(getPlatform(), 1, t);
            }
        }
    }

    /**
     * 获取unionId
     */
    public String getUnionId(String accessToken) {
        // Builds the clientId and token pair list sent with the openidV2 request.
        ArrayList<KVPair> listPair = new ArrayList<KVPair>();
        listPair.add(new KVPair<String>("clientId", getAppId()));
        listPair.add(new KVPair<String>("token", accessToken));
        String unionId = null;
        NetworkHelper.NetworkTimeOut networkTimeOut = new NetworkHelper.NetworkTimeOut();
        // Both timeouts are in milliseconds, so a stalled request gives up after 5 seconds.
        networkTimeOut.readTimout = 5000;
        networkTimeOut.connectionTimeout = 5000;
        b networkHelper = b.a();
        try {
            String identity = networkHelper.a(baseUrl + openIdTag, listPair, null, networkTimeOut, openIdTag, 65);
            Hashon hashon = new Hashon();
            HashMap<String, Object> openidMap = hashon.fromJson(identity);
            // If the key is missing or any step throws, the method returns null rather than
            // raising an error.
            if (openidMap.containsKey("openId")) {
                unionId = String.valueOf(openidMap.get("openId"));
            }
        } catch (Throwable t) {
            SSDKLog.b().d("qq auth,get unionId fail");
        }
        return unionId;
    }


    /**
     * 获取个人信息
     */
    public String getUserInfo(String accessToken, String macKey, String macAlgorithm) {
        ArrayList<KVPair> listPair = new ArrayList<KVPair>();
        listPair.add(new KVPair<String>("clientId", getAppId()));
        listPair.add(new KVPair<String>("token", accessToken));
        listPair.add(new KVPair<String>("macKey", macKey));
        listPair.add(new KVPair<String>("macAlgorithm", macAlgorithm));
        SSDKLog.b().w("XiaoMiHelper getUserInfo getAppId()===> " + getAppId());
        NetworkHelper.NetworkTimeOut networkTimeOut = new NetworkHelper.NetworkTimeOut();
        networkTimeOut.readTimout = 5000;
        networkTimeOut.connectionTimeout = 5000;
        String response = null;
        b networkHelper = b.a();
        try {
            // This call blocks for up to the 5-second timeouts, so callers should keep it off the
            // main thread.
            response = networkHelper.a(baseUrl + profileTag, listPair, null, networkTimeOut, profileTag, 65);
        } catch (Throwable t) {
            SSDKLog.b().d("xiaomi getUserinfo is fail " + t);
            // On failure the exception message is returned in place of the response body, so
            // callers get either profile text, an error text, or null when the message is null.
            if (t.getMessage() != null) {
                response = t.getMessage();
            }
        }
        return response;
    }

    /**
     * 将授权信息传递给SDK
     *
     * @param xiaomiOAuthResults 授权结果
     * @param authorizeListener  授权监听
     */
    private void handleResults(XiaomiOAuthResults xiaomiOAuthResults, AuthorizeListener authorizeListener) {
        try {
            //如果有错误信息则回调错误
            String msg = xiaomiOAuthResults.getErrorMessage();
            // A non-empty error message goes to the PlatformActionListener, and authorizeListener
            // then gets no callback.
            if (!TextUtils.isEmpty(msg)) {
                Throwable throwable = new Throwable("getToken error " + msg);
                listener.onError(platform, 1, throwable);
                return;
            }
        } catch (Throwable t) {
            // If reading the error message throws, it is only logged and the token fields below
            // are still read. authorizeListener is told only if logging itself fails.
            try {
                SSDKLog.b().w("XMAccountHelper paraResultData catch");
                SSDKLog.b().d(t);
            } catch (Throwable logError) {
                if (authorizeListener != null) {
                    authorizeListener.onError(logError);
                }
                return;
            }
        }

        try {
            String accessToken = xiaomiOAuthResults.getAccessToken();
            String expiresIn = xiaomiOAuthResults.getExpiresIn();
            String scopes = xiaomiOAuthResults.getScopes();
            String state = xiaomiOAuthResults.getState();
            String tokenType = xiaomiOAuthResults.getTokenType();
            String macAlgorithm = xiaomiOAuthResults.getMacAlgorithm();
            String macKey = xiaomiOAuthResults.getMacKey();
            String code = xiaomiOAuthResults.getCode();
            // Null or empty values are left out, so a consumer sees the key as absent. For
            // example, an empty mac key means the Bundle has no "macKey" entry.
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(accessToken)) {
                bundle.putString("access_token", accessToken);
            }
            if (!TextUtils.isEmpty(expiresIn)) {
                bundle.putString("expires_in", expiresIn);
            }
            if (!TextUtils.isEmpty(scopes)) {
                bundle.putString("scopes", scopes);
            }
            if (!TextUtils.isEmpty(state)) {
                bundle.putString("state", state);
            }
            if (!TextUtils.isEmpty(tokenType)) {
                bundle.putString("tokenType", tokenType);
            }
            if (!TextUtils.isEmpty(macKey)) {
                bundle.putString("macKey", macKey);
            }
            if (!TextUtils.isEmpty(code)) {
                bundle.putString("code", code);
            }
            if (!TextUtils.isEmpty(macAlgorithm)) {
                bundle.putString("macAlgorithm", macAlgorithm);
            }
            if (authorizeListener != null) {
                authorizeListener.onComplete(bundle);
            }
        } catch (Throwable t) {
            if (authorizeListener != null) {
                authorizeListener.onError(t);
            }
        }
    }

    private <V> void executeFuture(final XiaomiOAuthFuture<V> future,
                                   final AuthorizeListener authorizeListener, final String tag) {

        // Keeps a reference to the latest task only; a new authorize() call replaces it without
        // stopping the earlier one.
        asyncTask = new AsyncTask<Void, Void, V>() {
            // Set by fetchResult on the worker thread and read in onPostExecute to choose between
            // cancel and error.
            Exception error;

            @Override
            protected V doInBackground(Void... params) {
                return fetchResult(params);
            }

            @Override
            protected void onPreExecute() {
                SSDKLog.b().w("waiting for Future result...");
            }

            /**
             * Waits for the future's result; a failure is kept so that
             * onPostExecute can report it.
             */
            protected V fetchResult(Void... params) {
                SSDKLog.b().w("waiting for Future result getting...");
                try {
                    // Only the three checked failures are captured. Each leaves the result null so
                    // that onPostExecute reports error.
                    return future.getResult();
                } catch (IOException ex) {
                    error = ex;
                } catch (OperationCanceledException ex) {
                    error = ex;
                } catch (XMAuthericationException ex){
                    error = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(V result) {
                // Runs on the main thread. A non-null result is processed only when it is an
                // XiaomiOAuthResults and the tag is authorizeTag; any other result is just logged.
                if (result != null) {
                    if (result instanceof XiaomiOAuthResults) {
                        xiaomiResults = (XiaomiOAuthResults) result;
                        if (tag.equals(authorizeTag)) {
                            handleResults(xiaomiResults, authorizeListener);
                        }
                    }
                    SSDKLog.b().w("XMAccount Authroize is ok:  " + result.toString());
                } else if (error != null) {
                    if (listener != null) {
                        // Cancellation by the user gives onCancel, and IO or authentication
                        // failures give onError, both with action code 1.
                        if (error instanceof OperationCanceledException) {
                            listener.onCancel(getPlatform(), 1);
                        } else {
                            listener.onError(getPlatform(), 1, error);
                        }
                    }
                } else {
                    // A null result with no stored error produces no callback at all, so the
                    // listener hears nothing from this attempt.
                    SSDKLog.b().w("Don't worry, the data will return from xiaomi to sdk");
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * 构建scopes
     */
    private int[] buildScopeArray() {

        // The default {1, 3} is kept only when scopes is null or empty. A non-empty array whose
        // entries all match nothing yields an empty array.
        int[] scopesArray = {1, 3};
        List<String> scopesList = new ArrayList<String>();
        if (scopes != null && scopes.length > 0) {
            for (int i = 0; i < scopes.length; i++) {
                // Longer codes are tested first because "11000" also contains "1000" and "1", and
                // "12001" contains "1". For example, {"1", "3", "11000"} becomes [1, 3, 11000],
                // while with "1" tested first "11000" would become 1.
                if (scopes[i].contains("11000")) {
                    scopesList.add("11000");
                } else if (scopes[i].contains("12001")) {
                    scopesList.add("12001");
                } else if (scopes[i].contains("1000")) {
                    scopesList.add("1000");
                } else if (scopes[i].contains("2000")) {
                    scopesList.add("2000");
                } else if (scopes[i].contains("1")) {
                    scopesList.add("1");
                } else if (scopes[i].contains("2")) {
                    scopesList.add("2");
                } else if (scopes[i].contains("3")) {
                    scopesList.add("3");
                } else if (scopes[i].contains("4")) {
                    scopesList.add("4");
                } else if (scopes[i].contains("5")) {
                    scopesList.add("5");
                } else if (scopes[i].contains("6")) {
                    scopesList.add("6");
                }
            }
            // Each matched entry adds exactly one code, so the result keeps the input order and
            // any duplicates, such as {"1", "1"} giving [1, 1].
            scopesArray = new int[scopesList.size()];
            for (int i = 0; i < scopesList.size(); i++) {
                scopesArray[i] = Integer.parseInt(scopesList.get(i));
            }
        }
        return scopesArray;
    }
}
