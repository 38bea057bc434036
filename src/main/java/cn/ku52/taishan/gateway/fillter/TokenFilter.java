/*
 * Authenticates each request in Zuul's pre-routing phase by asking a remote identity service
 * chosen from the request path, then adds identity headers to the proxied request. run normalizes
 * the URI and tries, in a fixed order, the exclusion list, the buttery and device exact-path
 * lists, then the device-api, tv and custom-display path markers, and otherwise falls back to an
 * employee-token lookup. Every branch that succeeds sets the "tenant-gray" context attribute
 * through isGrayTenant and adds the authz, current-user-id and current-employee-id headers. Every
 * failure goes through stop, which cancels routing and writes a JSON error body. The path lists
 * are filled once in the constructor and only read afterwards, while tenantGrayIds may change at
 * runtime.
 */
package cn.ku52.taishan.gateway.fillter;

import cn.ku52.taishan.gateway.util.JsonUtil;

import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UrlPathHelper;

/**
 * 鉴定token以注入请求头注入用户信息
 */
@Component
public class TokenFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(TokenFilter.class);

    /**
     * One shared helper that run uses to read the request URI, which is then matched against the
     * path lists.
     */
    private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

    /**
     * Falls back to "NA" when no active profile is configured.
     */
    @Value("${spring.profiles.active:NA}")
    private String active;

    /**
     * run appends the raw token directly to this value with no separator, so the configured URL
     * must end exactly where the token should begin.
     */
    @Value("${gateway.whoami.url}")
    private String whoami;

    /**
     * deviceWithCodeForRun appends its own query string with deviceTag, code and handNumberCode,
     * so this value should be a URL without a query.
     */
    @Value("${gateway.clockWithCode.url}")
    private String clockWithCode;

    /**
     * deviceForRun appends "?deviceTag=" to this base URL.
     */
    @Value("${gateway.clock.url}")
    private String clock;

    /**
     * checkServicePadDevice appends userId and deviceTag as query template variables to this base
     * URL.
     */
    @Value("${gateway.deviceRegisterWhoami.url}")
    private String deviceRegisterWhoami;

    /**
     * tvForRun appends "?code=" followed by the tv-code parameter exactly as received.
     */
    @Value("${gateway.tvWhoami.url}")
    private String tvWhoami;

    /**
     * butteryForRun appends "?deviceTag=" to this base URL.
     */
    @Value("${gateway.butteryWhoami.url}")
    private String butteryWhoami;

    /**
     * customDisplayForRun appends "?code=" followed by the user-node parameter exactly as
     * received.
     */
    @Value("${gateway.customDisplayWhoami.url}")
    private String customDisplayWhoami;

    /**
     * Comma-separated user ids, empty by default. Nacos refreshes this field at runtime, so two
     * requests can see different values. It is read only by isGrayTenant.
     */
    @NacosValue(value = "${tenant-gray-ids:}", autoRefreshed = true)
    private String tenantGrayIds;

    /**
     * 前置
     */
    @Override
    public String filterType() {
        // Running before routing lets the headers added here reach the downstream service, and
        // lets stop prevent the forward altogether.
        return "pre";
    }

    /**
     * 过滤顺序
     */
    @Override
    public int filterOrder() {
        // Order 0 places this filter relative to the other pre filters.
        return 0;
    }

    /**
     * 过滤开关
     */
    @Override
    public boolean shouldFilter() {
        // Applies to every request. Requests that skip authentication are sorted out inside run,
        // not here.
        return true;
    }

    /**
     * These are full paths compared for exact equality with the cleaned URI in run. Query strings
     * are not part of that URI, so they never affect the match.
     */
    List<String> excludeUri = new ArrayList();
    /**
     * Exact paths for devices identified only by deviceTag. They are handled by deviceForRun
     * instead of the generic device-api marker branch.
     */
    List<String> deviceUri = new ArrayList();
    /**
     * Exact paths for buttery devices. They are handled by butteryForRun.
     */
    List<String> butteryUri = new ArrayList();
    /**
     * These four markers are matched anywhere in the URI with indexOf, not as prefixes. Only the
     * device-api, tv and custom-display markers pick a branch in run. The service-pad marker only
     * adds an extra device check after a successful employee-token lookup.
     */
    String deviceWithCodeUriExistStr = "/app.php/device-api/";
    String servicePadApiUriExistStr = "/app.php/service-pad-api/";
    String tvApiUriExistStr = "/app.php/tv/";
    String customDisplayApiUriExistStr = "/app.php/custom-display-api/";

    /**
     * The exact lists take priority over the markers in run. For example,
     * "/taishan/basic/app.php/device-api/init/v2" contains "/app.php/device-api/" but reaches
     * deviceForRun, because deviceUri is checked first. Every buttery path also contains the
     * device-api marker and is caught by butteryUri first.
     */
    public TokenFilter(){
        //排除身份校验的Uri
        excludeUri.add("/taishan/basic/version");
        excludeUri.add("/taishan/finance/version");
        excludeUri.add("/taishan/schedule/version");
        excludeUri.add("/taishan/transfer/version");
        //员工登录换token、员工审核身份
        excludeUri.add("/taishan/basic/app.php/front-api/token/create");
        excludeUri.add("/taishan/basic/app.php/front-api/employee/whoami");
        //service-pad-api非员工登录接口
        excludeUri.add("/taishan/basic/app.php/service-pad-api/site/login");
        //custom-display
        excludeUri.add("/taishan/basic/app.php/custom-display-api/site/login");
        //部分device-api
        deviceUri.add("/taishan/basic/app.php/device-api/init/v2");
        deviceUri.add("/taishan/basic/app.php/device-api/init/hand-code");
        deviceUri.add("/taishan/basic/app.php/device-api/init/employee-code");
        deviceUri.add("/taishan/basic/app.php/device-api/init/project");
        deviceUri.add("/taishan/basic/app.php/device-api/init/notice");
        deviceUri.add("/taishan/finance/app.php/device-api/front/goods-for-home");
        deviceUri.add("/taishan/finance/app.php/device-api/front/consume-money-for-home");
        deviceUri.add("/taishan/schedule/app.php/device-api/front/appoint-order-for-home");
        deviceUri.add("/taishan/finance/app.php/device-api/front/consume-for-home");
        deviceUri.add("/taishan/finance/app.php/device-api/front/price-info-by-project");
        deviceUri.add("/taishan/finance/app.php/device-api/front/room-is-occupy");
        deviceUri.add("/taishan/finance/app.php/device-api/front/no-end-consume");
        deviceUri.add("/taishan/basic/app.php/device-api/init/business-date");
        deviceUri.add("/taishan/schedule/app.php/device-api/front/remain-time-v2");
        deviceUri.add("/taishan/schedule/app.php/device-api/front/employee-info-for-manual");
        deviceUri.add("/taishan/finance/app.php/device-api/print/consume");
        deviceUri.add("/taishan/finance/app.php/device-api/front/call-serve-create");
        deviceUri.add("/taishan/finance/app.php/device-api/front/wait-call-serve-for-home");
        deviceUri.add("/taishan/finance/app.php/device-api/front/call-serve-confirm");
        deviceUri.add("/taishan/finance/app.php/device-api/init/service-end-v2");
        //水吧
        butteryUri.add("/taishan/basic/app.php/device-api/buttery/init");
        butteryUri.add("/taishan/basic/app.php/device-api/buttery/room-type");
        butteryUri.add("/taishan/basic/app.php/device-api/buttery/can-reboot");
        butteryUri.add("/taishan/finance/app.php/device-api/buttery/room");
        butteryUri.add("/taishan/finance/app.php/device-api/buttery/no-handle");
        butteryUri.add("/taishan/finance/app.php/device-api/buttery/yes-handle");
        butteryUri.add("/taishan/finance/app.php/device-api/buttery/no-handle-by-room");
        butteryUri.add("/taishan/finance/app.php/device-api/buttery/finish");
        butteryUri.add("/taishan/finance/app.php/device-api/buttery/cancel");
    }

    /**
     * 运行
     */
    @Override
    public Object run() throws ZuulException {
        RequestContext requestContext = RequestContext.getCurrentContext();
        HttpServletRequest request = requestContext.getRequest();
        // cleanPath resolves "." and ".." segments, so "/taishan/basic/x/../version" becomes
        // "/taishan/basic/version" and then matches the exclusion list exactly.
        String uri = StringUtils.cleanPath(URL_PATH_HELPER.getRequestUri(request));

        /* 特殊跳过logic, start */
        if (this.excludeUri.contains(uri)) return null;
        if(this.butteryUri.contains(uri)) return butteryForRun(request,requestContext);
        if(this.deviceUri.contains(uri)) return deviceForRun(request,requestContext);
        if(uri.indexOf(deviceWithCodeUriExistStr) != -1) return deviceWithCodeForRun(request,requestContext);
        if(uri.indexOf(this.tvApiUriExistStr) != -1) return tvForRun(request,requestContext);
        if(uri.indexOf(this.customDisplayApiUriExistStr) != -1) return customDisplayForRun(request,requestContext);
        /* 特殊跳过logic, end */

        String token;
        // The header is read first. The query parameter is used only when the header is absent
        // entirely.
        token = request.getHeader("employee-token");
        if (token == null) {
            token = request.getParameter("employee-token");
        }
        try {
            ResponseEntity<String> res = restTemplate.getForEntity(whoami+token, String.class);
            // Any status other than 200 that comes back without an exception ends the request with
            // code ERROR.
            if(res.getStatusCode() != HttpStatus.OK) {
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "whoami服务不可用");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }
            Map jsonObj = JsonUtil.strToObj(res.getBody(),Map.class);
            // Two response shapes count as success: a boolean "status" equal to true, or a "code"
            // equal to "SUCCESS". Any other body falls through to INVALID_TOKEN below.
            if((jsonObj.containsKey("status") && ((Boolean) jsonObj.get("status")) == true) || (jsonObj.containsKey("code") && "SUCCESS".equals(jsonObj.get("code")))) {

                // The casts require "data" to be a map and userId and employeeId to be JSON
                // strings. A value of another type throws a ClassCastException, which the catch
                // below turns into an ERROR response.
                Map jsonData = (Map) jsonObj.get("data");
                String userId = (String) jsonData.get("userId");
                String employeeId = (String) jsonData.get("employeeId");

                // userId must parse as a Long. A non-numeric id throws NumberFormatException,
                // which ends in the ERROR branch with that exception's message.
                if(uri.indexOf(servicePadApiUriExistStr) != -1) {
                    String checkServicePadDeviceError = checkServicePadDevice(request,Long.valueOf(userId));
                    // checkServicePadDevice returns an empty string for a registered device, so
                    // any non-empty text means rejection.
                    if(checkServicePadDeviceError.length() > 0){
                        Map<String,String> map = new HashMap();
                        map.put("code", "INVALID_TOKEN");
                        map.put("message", checkServicePadDeviceError);
                        map.put("data", null);
                        stop(requestContext, map);
                        return null;
                    }
                }

                // The flag stays in the request context for later filters. The added headers
                // travel only on the proxied request, not on the response to the client.
                requestContext.set("tenant-gray",isGrayTenant(userId));
                requestContext.addZuulRequestHeader("authz", "gateway");
                requestContext.addZuulRequestHeader("current-user-id", userId);
                requestContext.addZuulRequestHeader("current-employee-id", employeeId);

                return null;
            }

            Map<String,String> map = new HashMap();
            map.put("code", "INVALID_TOKEN");
            map.put("message", "INVALID_TOKEN");
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }catch (Throwable e){
            Map<String,String> map = new HashMap();
            map.put("code", "ERROR");
            map.put("message", e.getMessage());
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
    }

    /**
     * Returns "" when the device is accepted and otherwise returns the reason, which run places in
     * the response message. For example, deviceTag "undefined" returns "'INVALID_TOKEN'" without
     * any remote call, while a remote code of SUCCESS with data "no" returns "INVALID_TOKEN".
     */
    private String checkServicePadDevice(HttpServletRequest request,Long userId){
        String error = "";
        String deviceTag = request.getParameter("deviceTag");
        if(deviceTag == null || "".equals(deviceTag)) return error = "'INVALID_TOKEN'";
        // A literal "undefined" is treated the same as a missing tag.
        if("undefined".equals(deviceTag)) return error = "'INVALID_TOKEN'";
        try {
            // Passing the values as URI template variables lets RestTemplate encode them into the
            // query string.
            ResponseEntity<String> res = restTemplate.getForEntity(deviceRegisterWhoami+"?userId={userId}&deviceTag={deviceTag}", String.class, userId, deviceTag);
            if(res.getStatusCode() == HttpStatus.OK) {
                Map jsonObj = JsonUtil.strToObj(res.getBody(),Map.class);
                if(!(jsonObj.containsKey("code") && "SUCCESS".equals(jsonObj.get("code")))){
                    // When the remote call fails and includes a message, that message is returned
                    // to the client as is.
                    if(jsonObj.containsKey("message")) return error = (String) jsonObj.get("message");
                    return error = "智客service-pad-api/whoami出参格式有误";
                }
                String checkResult = (String) jsonObj.get("data");
                // The data field must be exactly the string "yes". Any other value, including
                // null, rejects the device.
                if(!"yes".equals(checkResult)) return error = "INVALID_TOKEN";
            }else{
                return error = "智客service-pad-api/whoami服务不可用";
            }
        }catch (Throwable e){
            // Any exception's message becomes the returned error text.
            error = e.getMessage();
        }
        return error;
    }

    /**
     * Handles every path containing the device-api marker that is not in deviceUri or butteryUri.
     * It requires deviceTag plus at least one of code or handNumberCode, and adds the employee and
     * room headers returned by the clock service.
     */
    private Object deviceWithCodeForRun(HttpServletRequest request,RequestContext requestContext) throws ZuulException {
        String deviceTag = request.getParameter("deviceTag");
        if(deviceTag == null || "".equals(deviceTag)) {
            Map<String, String> map = new HashMap();
            map.put("code", "no deviceTag");
            map.put("message", "INVALID_DEVICE");
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
        String code = request.getParameter("code");
        String handNumberCode = request.getParameter("handNumberCode");
        // Both values are rejected only when each one is null or empty. A single one is enough to
        // continue.
        if((code == null || "".equals(code)) && (handNumberCode == null || "".equals(handNumberCode))) {
            Map<String,String> map = new HashMap();
            map.put("code", "ERROR");
            map.put("message", "请刷员工卡");
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
        try {
            // String.valueOf(null) gives the text "null", so an absent code or handNumberCode is
            // sent as the literal string "null".
            ResponseEntity<String> res = restTemplate.getForEntity(clockWithCode+"?deviceTag={deviceTag}&code={code}&handNumberCode={handNumberCode}", String.class, deviceTag, String.valueOf(code), String.valueOf(handNumberCode));
            if(res.getStatusCode() != HttpStatus.OK) {
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "上钟器is-clock-with-code服务不可用");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }
            Map jsonObj = JsonUtil.strToObj(res.getBody(),Map.class);
            // A failing response with a message passes that message through to the client. Without
            // a message, a fixed format-error text is used instead.
            if(!(jsonObj.containsKey("code") && "SUCCESS".equals(jsonObj.get("code")))){
                if(jsonObj.containsKey("message")) {
                    Map<String,String> map = new HashMap();
                    map.put("code", "ERROR");
                    map.put("message", (String) jsonObj.get("message"));
                    map.put("data", null);
                    stop(requestContext, map);
                    return null;
                }
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "上钟器is-clock-with-code出参格式有误");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }

            Map jsonData = (Map) jsonObj.get("data");
            // The data values are converted with String.valueOf, so numeric JSON ids become digit
            // strings, and a missing key becomes the text "null".
            String userId = String.valueOf(jsonData.get("user_id"));
            String employeeId = String.valueOf(jsonData.get("employee_id"));
            String roomId = String.valueOf(jsonData.get("room_id"));

            requestContext.set("tenant-gray",isGrayTenant(userId));
            requestContext.addZuulRequestHeader("authz", "gateway");
            requestContext.addZuulRequestHeader("current-user-id", userId);
            requestContext.addZuulRequestHeader("current-employee-id", employeeId);
            // Only this branch and deviceForRun add current-room-id.
            requestContext.addZuulRequestHeader("current-room-id", roomId);

            return null;

        }catch (Throwable e){
            Map<String,String> map = new HashMap();
            map.put("code", "ERROR");
            map.put("message", e.getMessage());
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
    }

    /**
     * Handles the exact deviceUri paths, where deviceTag alone identifies the caller.
     * current-employee-id is always sent as "0" because no employee is involved.
     */
    private Object deviceForRun(HttpServletRequest request,RequestContext requestContext) throws ZuulException {
        String deviceTag = request.getParameter("deviceTag");
        if(deviceTag == null || "".equals(deviceTag)) {
            Map<String, String> map = new HashMap();
            map.put("code", "no deviceTag");
            map.put("message", "INVALID_DEVICE");
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
        try {
            ResponseEntity<String> res = restTemplate.getForEntity(clock+"?deviceTag={deviceTag}", String.class, deviceTag);
            if(res.getStatusCode() != HttpStatus.OK) {
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "上钟器is-clock服务不可用");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }
            Map jsonObj = JsonUtil.strToObj(res.getBody(),Map.class);
            // As in deviceWithCodeForRun, a remote message is passed through when present, and a
            // fixed format-error text is used otherwise.
            if(!(jsonObj.containsKey("code") && "SUCCESS".equals(jsonObj.get("code")))){
                if(jsonObj.containsKey("message")) {
                    Map<String,String> map = new HashMap();
                    map.put("code", "ERROR");
                    map.put("message", (String) jsonObj.get("message"));
                    map.put("data", null);
                    stop(requestContext, map);
                    return null;
                }
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "上钟器is-clock出参格式有误");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }

            Map jsonData = (Map) jsonObj.get("data");
            String userId = String.valueOf(jsonData.get("user_id"));
            String roomId = String.valueOf(jsonData.get("room_id"));

            requestContext.set("tenant-gray",isGrayTenant(userId));
            requestContext.addZuulRequestHeader("authz", "gateway");
            requestContext.addZuulRequestHeader("current-user-id", userId);
            requestContext.addZuulRequestHeader("current-employee-id", "0");
            requestContext.addZuulRequestHeader("current-room-id", roomId);

            return null;

        }catch (Throwable e){
            Map<String,String> map = new HashMap();
            map.put("code", "ERROR");
            map.put("message", e.getMessage());
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
    }

    /**
     * Handles the exact butteryUri paths using deviceTag. It adds current-buttery-id instead of a
     * room id, and sends "0" as the employee id.
     */
    private Object butteryForRun(HttpServletRequest request,RequestContext requestContext) throws ZuulException {
        String deviceTag = request.getParameter("deviceTag");
        if(deviceTag == null || "".equals(deviceTag)) {
            Map<String, String> map = new HashMap();
            map.put("code", "no deviceTag");
            map.put("message", "INVALID_DEVICE");
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
        try {
            ResponseEntity<String> res = restTemplate.getForEntity(butteryWhoami+"?deviceTag={deviceTag}", String.class, deviceTag);
            if(res.getStatusCode() != HttpStatus.OK) {
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "水吧is-buttery服务不可用");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }
            Map jsonObj = JsonUtil.strToObj(res.getBody(),Map.class);
            if(!(jsonObj.containsKey("code") && "SUCCESS".equals(jsonObj.get("code")))){
                // Unlike the clock branches, the remote message is not passed through. Every
                // rejected device gets the fixed message INVALID_DEVICE.
                if(jsonObj.containsKey("message")) {
                    Map<String,String> map = new HashMap();
                    map.put("code", "ERROR");
                    map.put("message", "INVALID_DEVICE");
                    map.put("data", null);
                    stop(requestContext, map);
                    return null;
                }
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "水吧is-buttery出参格式有误");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }

            Map jsonData = (Map) jsonObj.get("data");
            String userId = String.valueOf(jsonData.get("user_id"));
            String butteryId = String.valueOf(jsonData.get("buttery_id"));

            requestContext.set("tenant-gray",isGrayTenant(userId));
            requestContext.addZuulRequestHeader("authz", "gateway");
            requestContext.addZuulRequestHeader("current-user-id", userId);
            requestContext.addZuulRequestHeader("current-employee-id", "0");
            requestContext.addZuulRequestHeader("current-buttery-id", butteryId);

            return null;

        }catch (Throwable e){
            Map<String,String> map = new HashMap();
            map.put("code", "ERROR");
            map.put("message", e.getMessage());
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
    }

    /**
     * Handles paths containing "/app.php/tv/". The tv-code parameter identifies the caller, and a
     * rejection returns INVALID_NODE rather than the remote message.
     */
    private Object tvForRun(HttpServletRequest request,RequestContext requestContext) throws ZuulException {
        String tvCode = request.getParameter("tv-code");
        if(tvCode == null || "".equals(tvCode)) {
            Map<String, String> map = new HashMap();
            map.put("code", "no tv-code");
            map.put("message", "INVALID_NODE");
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
        try {
            // The code is joined into the URL as a plain string, not as a template variable, so
            // RestTemplate treats the whole result as a URI template.
            ResponseEntity<String> res = restTemplate.getForEntity(tvWhoami+"?code="+tvCode, String.class);
            if(res.getStatusCode() != HttpStatus.OK) {
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "tv-whoami服务不可用");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }
            Map jsonObj = JsonUtil.strToObj(res.getBody(),Map.class);
            if(!(jsonObj.containsKey("code") && "SUCCESS".equals(jsonObj.get("code")))){
                if(jsonObj.containsKey("message")) {
                    Map<String,String> map = new HashMap();
                    map.put("code", "ERROR");
                    map.put("message", "INVALID_NODE");
                    map.put("data", null);
                    stop(requestContext, map);
                    return null;
                }
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "tv-whoami出参格式有误");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }

            Map jsonData = (Map) jsonObj.get("data");
            // Only the user id is taken from the response. The employee header is fixed to "0"
            // below.
            String userId = String.valueOf(jsonData.get("user_id"));

            requestContext.set("tenant-gray",isGrayTenant(userId));
            requestContext.addZuulRequestHeader("authz", "gateway");
            requestContext.addZuulRequestHeader("current-user-id", userId);
            requestContext.addZuulRequestHeader("current-employee-id", "0");

            return null;

        }catch (Throwable e){
            Map<String,String> map = new HashMap();
            map.put("code", "ERROR");
            map.put("message", e.getMessage());
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
    }

    /**
     * Handles paths containing the custom-display-api marker, except the excluded login path. It
     * reads the user-node parameter and calls the custom display identity URL the same way
     * tvForRun calls its URL.
     */
    private Object customDisplayForRun(HttpServletRequest request,RequestContext requestContext) throws ZuulException {
        String userNode = request.getParameter("user-node");
        if(userNode == null || "".equals(userNode)) {
            Map<String, String> map = new HashMap();
            map.put("code", "no user-code");
            map.put("message", "INVALID_NODE");
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
        try {
            // As in tvForRun, the parameter is concatenated into the URL string instead of being
            // passed as a template variable.
            ResponseEntity<String> res = restTemplate.getForEntity(customDisplayWhoami+"?code="+userNode, String.class);
            if(res.getStatusCode() != HttpStatus.OK) {
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "customDisplay-whoami服务不可用");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }
            Map jsonObj = JsonUtil.strToObj(res.getBody(),Map.class);
            if(!(jsonObj.containsKey("code") && "SUCCESS".equals(jsonObj.get("code")))){
                // A rejection with a message is reported as INVALID_NODE, and the remote text is
                // discarded.
                if(jsonObj.containsKey("message")) {
                    Map<String,String> map = new HashMap();
                    map.put("code", "ERROR");
                    map.put("message", "INVALID_NODE");
                    map.put("data", null);
                    stop(requestContext, map);
                    return null;
                }
                Map<String,String> map = new HashMap();
                map.put("code", "ERROR");
                map.put("message", "customDisplay-whoami出参格式有误");
                map.put("data", null);
                stop(requestContext, map);
                return null;
            }

            Map jsonData = (Map) jsonObj.get("data");
            String userId = String.valueOf(jsonData.get("user_id"));

            requestContext.set("tenant-gray",isGrayTenant(userId));
            requestContext.addZuulRequestHeader("authz", "gateway");
            requestContext.addZuulRequestHeader("current-user-id", userId);
            requestContext.addZuulRequestHeader("current-employee-id", "0");

            return null;

        }catch (Throwable e){
            Map<String,String> map = new HashMap();
            map.put("code", "ERROR");
            map.put("message", e.getMessage());
            map.put("data", null);
            stop(requestContext, map);
            return null;
        }
    }

    /**
     * One injected instance makes every remote identity call for every request.
     */
    @Autowired
    RestTemplate restTemplate;

    /**
     * Cancels forwarding to the downstream service and replies directly. The status is always 200,
     * so clients must read the "code" field of the body to detect failure. The map becomes a JSON
     * body such as {"code":"ERROR","message":"...","data":null}.
     */
    private void stop(RequestContext requestContext, Map<String, String> map) {
        requestContext.setSendZuulResponse(false);
        requestContext.setResponseStatusCode(200);
        HttpServletResponse response = requestContext.getResponse();
        response.setHeader("content-type", "application/json;charset=UTF-8");
        // Wildcard CORS headers are set so a browser caller can still read the error body of a
        // request rejected here.
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Headers", "*");
        response.setHeader("Access-Control-Allow-Methods", "*");
        requestContext.setResponseBody(JsonUtil.objToStr(map));
    }

    /**
     * 判断是否配置灰度
     */
    private boolean isGrayTenant (String userId) {
        // A null or empty list means no user id is treated as gray.
        if(StringUtils.isEmpty(tenantGrayIds))
            return false;

        // Adding commas at both ends makes only whole entries match. For example, with "12,345"
        // the string becomes ",12,345,", so userId "345" matches and "34" does not. Spaces are not
        // trimmed, so an entry written as " 345" would not match "345".
        String grayTenantIds = "," + tenantGrayIds + ",";
        return grayTenantIds.contains("," + userId + ",");
    }
}
