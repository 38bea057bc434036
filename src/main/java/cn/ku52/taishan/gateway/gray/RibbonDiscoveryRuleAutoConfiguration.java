/*
 * Registers the gray-routing rule as a Spring bean. Prototype scope makes each injection or lookup
 * build a new rule, so load balancers never share one instance.
 */
package cn.ku52.taishan.gateway.gray;

import io.jmnarloch.spring.cloud.ribbon.rule.DiscoveryEnabledRule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class RibbonDiscoveryRuleAutoConfiguration {

    /**
     * @return 自定义的灰度规则
     */
    @Bean
    @Scope("prototype")
    public DiscoveryEnabledRule metadataAwareRule() {
        return new MetadataAwareRule();
    }
}
