/*
 * Key and values that the gray-routing predicate uses to match requests with servers.
 */
package cn.ku52.taishan.gateway.gray;

public class Constant {
    public final static String RIBBON_ATTR_KEY = "host-mark";
    public final static String HOST_NORMAL = "normal";
    public final static String HOST_GRAY = "gray";

}
