package com.drametro.system;

import com.drametro.license.LicenseGateInterceptor;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@RequiredArgsConstructor
public class WebConfig implements WebMvcConfigurer {

    private final LicenseGateInterceptor licenseGateInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Only requests under /api/ pass through the license gate; every other path is served
        // without it.
        registry.addInterceptor(licenseGateInterceptor).addPathPatterns("/api/**");
    }

    /** An encoded slash reads as a slash, as the licence gate expects ({@code /x%2Fstart} is gated). */
    @Bean
    WebServerFactoryCustomizer<TomcatServletWebServerFactory> encodedSlashes() {
        return factory -> factory.addConnectorCustomizers(connector -> connector.setEncodedSolidusHandling("decode"));
    }
}
