/*
 * A Ribbon server filter that admits a server only when its host mark equals the mark the current
 * request asks for. It reads the attributes of the thread's current RibbonFilterContext and takes
 * the "host-mark" value, or "normal" when none is set. It then compares that value with the mark
 * derived from the server's host name. A null key is rejected. For example, with host-mark=gray,
 * host "order-gray" passes and "order" does not.
 */
package cn.ku52.taishan.gateway.gray;

import com.netflix.loadbalancer.PredicateKey;
import com.netflix.loadbalancer.Server;

import io.jmnarloch.spring.cloud.ribbon.api.RibbonFilterContext;
import io.jmnarloch.spring.cloud.ribbon.support.RibbonFilterContextHolder;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MetadataAwarePredicate extends io.jmnarloch.spring.cloud.ribbon.predicate.MetadataAwarePredicate {

    @Override
    public boolean apply(PredicateKey input) {
        if(input == null){return false;}
        RibbonFilterContext context = RibbonFilterContextHolder.getCurrentContext();
        Set<Map.Entry<String, String>> attributes = context.getAttributes().entrySet();
        Server server = input.getServer();
        // 未指定 host-mark 时默认选择 normal 实例
        String value = Constant.HOST_NORMAL;
        if(!attributes.isEmpty()){
            Iterator<Map.Entry<String, String>> iterator = attributes.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // Only the host-mark entry matters; every other attribute is ignored.
                if(Constant.RIBBON_ATTR_KEY.equals(entry.getKey())){
                    value = entry.getValue();
                    break;
                }
            }
            return value.equals(getHostMark(server));
        }
        return value.equals(getHostMark(server));
    }

    // 主机名以 -gray 结尾的实例视为灰度实例
    private String getHostMark(Server server) {
        // The check is a case-sensitive suffix test, so "order-gray" is gray while "order-gray2"
        // and "order-GRAY" count as normal.
        if(server.getHost().endsWith("-gray")){
            return Constant.HOST_GRAY;
        }
        return Constant.HOST_NORMAL;
    }
}
