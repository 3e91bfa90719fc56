// Stand-in for the host framework's listener of a platform action.
package cn.sharesdk.framework;

public interface PlatformActionListener {
    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
