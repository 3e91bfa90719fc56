// Stand-in for a type of the host framework that the helper only names.
package cn.sharesdk.framework.authorize;

public class g {
}
