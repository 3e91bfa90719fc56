// Stand-in for the host framework's platform type, which the host hands to the helper.
package cn.sharesdk.framework;

public class Platform {
}
