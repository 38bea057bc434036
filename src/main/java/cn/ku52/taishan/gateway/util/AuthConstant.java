/*
 * String constants for the gateway: request header names that carry caller identity, and a
 * separate group of AUTHORIZATION_* values.
 */
package cn.ku52.taishan.gateway.util;

/**
 * 用户信息请求头常量
 */
public class AuthConstant {
    public static final String AUTHORIZATION_HEADER = "authz";
    public static final String CURRENT_USER_HEADER = "current-user-id";
    public static final String CURRENT_EMPLOYEE_HEADER = "current-employee-id";
    public static final String CURRENT_ROOM_HEADER = "current-room-id";
    public static final String CURRENT_BUTTERY_HEADER = "current-buttery-id";


    /**
     * These are plain values, not header names, and each differs from the others, so callers can
     * tell them apart with equals.
     */
    public static final String AUTHORIZATION_ANONYMOUS = "anonymous";
    public static final String AUTHORIZATION_OPERATOR = "operator";
    public static final String AUTHORIZATION_GATEWAY = "gateway";
    public static final String AUTHORIZATION_INTERIOR = "any-service";
}
