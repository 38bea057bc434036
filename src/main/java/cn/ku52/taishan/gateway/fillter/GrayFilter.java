/*
 * A Zuul pre filter that runs on every request and routes it to gray or normal instances. It reads
 * the tenant-gray flag that an earlier filter left in the request's RequestContext and records the
 * matching host attribute in the Ribbon filter context for the load balancer to match on. It
 * therefore depends on running after the filter that sets that flag.
 */
package cn.ku52.taishan.gateway.fillter;

import cn.ku52.taishan.gateway.gray.Constant;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import io.jmnarloch.spring.cloud.ribbon.support.RibbonFilterContextHolder;

import org.springframework.stereotype.Component;

/**
 * 按 TokenFilter 判定的 tenant-gray 选择 gray 或 normal 实例
 */
@Component
public class GrayFilter extends ZuulFilter {

    @Override
    public String filterType() {
        return "pre";
    }

    /**
     * 在 TokenFilter 之后
     */
    @Override
    public int filterOrder() {
        return 1;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {
        // Boolean.TRUE.equals treats a missing (null) or non-Boolean flag as not gray, so such
        // requests go to normal instances.
        boolean gray = Boolean.TRUE.equals(RequestContext.getCurrentContext().get("tenant-gray"));
        RibbonFilterContextHolder.getCurrentContext().add(Constant.RIBBON_ATTR_KEY, gray ? Constant.HOST_GRAY : Constant.HOST_NORMAL);
        return null;
    }
}
