/*
 * A Ribbon rule that filters candidate servers through the host-mark predicate.
 */
package cn.ku52.taishan.gateway.gray;

/**
 * 自定义灰度规则路由
 */
public class MetadataAwareRule extends io.jmnarloch.spring.cloud.ribbon.rule.MetadataAwareRule {

    public MetadataAwareRule() {
        super(new MetadataAwarePredicate());
    }
}
