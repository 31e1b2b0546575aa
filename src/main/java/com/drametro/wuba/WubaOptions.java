/*
 * Spring component that passes the bundled wuba-options.json name and the shared ObjectMapper to
 * its PlatformOptions parent.
 */
package com.drametro.wuba;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

/** 从内置 {@code wuba-options.json} 加载的 58 站点选项。 */
@Component
public class WubaOptions extends PlatformOptions {
    public WubaOptions(ObjectMapper objectMapper) {
        super("wuba-options.json", objectMapper);
    }
}
