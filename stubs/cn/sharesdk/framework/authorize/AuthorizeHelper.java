// Stand-in for the host framework's interface of an authorization plug-in.
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.Platform;

public interface AuthorizeHelper {
    Platform getPlatform();

    String getRedirectUri();

    AuthorizeListener getAuthorizeListener();

    SSOListener getSSOListener();

    e getSSOProcessor(d dVar);

    String getAuthorizeUrl();

    c getAuthorizeWebviewClient(g gVar);
}
