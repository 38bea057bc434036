/*
 * Declares an empty package-private class with no members or behaviour.
 */
package cn.ku52.taishan.gateway.config;

class ZuulPropertiesRefresher {
}
