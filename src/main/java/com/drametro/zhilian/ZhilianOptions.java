/*
 * Loads Zhilian's platform options from zhilian-options.json through the PlatformOptions base,
 * using the injected Jackson ObjectMapper to parse them.
 */
package com.drametro.zhilian;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

/**
 * 智联的外置选项，读自 zhilian-options.json。
 */
@Component
public class ZhilianOptions extends PlatformOptions {
    public ZhilianOptions(ObjectMapper objectMapper) {
        super("zhilian-options.json", objectMapper);
    }
}
