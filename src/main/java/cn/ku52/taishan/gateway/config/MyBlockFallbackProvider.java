/*
 * Builds the reply sent when Sentinel blocks a Zuul request. Every block gets status 429 and a
 * fixed busy message. The nested response type turns itself into a JSON body through toString,
 * using JsonResult and JsonUtil.
 */
package cn.ku52.taishan.gateway.config;

import cn.ku52.taishan.gateway.util.JsonResult;
import cn.ku52.taishan.gateway.util.JsonUtil;

import com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback.BlockResponse;
import com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback.ZuulBlockFallbackProvider;

/**
 * 
 * 抛错信息自定义：限流时返回 429 及 JSON 格式的提示信息。
 *
 */
public class MyBlockFallbackProvider implements ZuulBlockFallbackProvider {

	@Override
	public String getRoute() {
		return null;
	}

	@Override
	public BlockResponse fallbackResponse(String route, Throwable throwable) {
		// The route and throwable never change the status or message. The JSON body carries only
		// the code string and message, not the route.
		return new MyBlockResponse(429, "服务繁忙请稍后再试", route);
	}

	class MyBlockResponse extends BlockResponse {

		public MyBlockResponse(int code, String message, String route) {
			super(code, message, route);
		}

		@Override
		public String toString() {
			JsonResult<String> jr= new JsonResult<String>("429", this.getMessage());
			
			return JsonUtil.objToStr(jr);
		}
	}
}
