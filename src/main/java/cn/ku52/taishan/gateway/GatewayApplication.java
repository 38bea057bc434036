/*
 * Starts the gateway as a Spring Boot application with the Zuul proxy and scheduled tasks switched
 * on. It also registers one plain RestTemplate and one MyBlockFallbackProvider as beans for other
 * components to inject.
 */
package cn.ku52.taishan.gateway;

import cn.ku52.taishan.gateway.config.MyBlockFallbackProvider;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

/**
 * 网关启动类
 */
@SpringBootApplication
@EnableZuulProxy
@EnableScheduling
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        // A RestTemplate with default settings; every component that autowires RestTemplate gets
        // this single shared instance.
        return new RestTemplate();
    }

    @Bean
    public MyBlockFallbackProvider myBlockFallbackProvider() {
        return new MyBlockFallbackProvider();
    }
}
