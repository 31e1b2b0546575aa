/*
 * A Spring component that loads the Lagou options by passing lagou-options.json and the injected
 * ObjectMapper to PlatformOptions.
 */
package com.drametro.lagou;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

/**
 * 拉勾选项 options，加载 {@code lagou-options.json}。
 */
@Component
public class LagouOptions extends PlatformOptions {

    public LagouOptions(ObjectMapper objectMapper) {
        super("lagou-options.json", objectMapper);
    }
}
