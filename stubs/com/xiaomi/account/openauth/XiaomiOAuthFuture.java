// Stand-in for the Xiaomi account SDK's pending result.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public interface XiaomiOAuthFuture<V> {
    /** Blocks until the result is there. */
    V getResult() throws OperationCanceledException, IOException, XMAuthericationException;
}
