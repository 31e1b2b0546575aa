/*
 * A Spring component that binds the shared PlatformOptions base to the name
 * yingjiesheng-options.json and the injected ObjectMapper.
 */
package com.drametro.yingjiesheng;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

/** 应届生选项缓存（通用基础见 {@link PlatformOptions}）。 */
@Component
public class YingjieshengOptions extends PlatformOptions {

    public YingjieshengOptions(ObjectMapper objectMapper) {
        super("yingjiesheng-options.json", objectMapper);
    }
}
