/*
 * Registers nine BrowserManager beans that share one BrowserProperties instance and differ only in
 * their platform key, so each job platform gets a separate manager.
 */
package com.drametro.browser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Without proxying, bean methods are plain Java calls: one calling another would build a second
 * manager, so these methods must stay independent of each other.
 */
@Configuration(proxyBeanMethods = false)
class PlatformBrowsers {

    // One browser manager per platform; the Boss one is the primary bean.
    @Bean
    @Primary
    BrowserManager bossBrowser(BrowserManager.BrowserProperties properties) {
        // Injection points that ask for a BrowserManager without a qualifier receive this
        // instance; other platforms' managers must be requested by bean name, which Spring takes
        // from the method name.
        return new BrowserManager(properties, "boss");
    }

    /**
     * The key string is the only constructor argument that sets this manager apart from the Boss
     * one.
     */
    @Bean
    BrowserManager liepinBrowser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "liepin");
    }

    @Bean
    BrowserManager zhilianBrowser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "zhilian");
    }

    @Bean
    BrowserManager job51Browser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "job51");
    }

    @Bean
    BrowserManager lagouBrowser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "lagou");
    }

    @Bean
    BrowserManager shixisengBrowser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "shixiseng");
    }

    @Bean
    BrowserManager nowcoderBrowser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "nowcoder");
    }

    @Bean
    BrowserManager wubaBrowser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "wuba");
    }

    @Bean
    BrowserManager yingjieshengBrowser(BrowserManager.BrowserProperties properties) {
        return new BrowserManager(properties, "yingjiesheng");
    }
}
