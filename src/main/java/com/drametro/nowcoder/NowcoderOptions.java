/*
 * Spring component that loads Nowcoder city options from nowcoder-options.json through the shared
 * PlatformOptions base.
 */
package com.drametro.nowcoder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

/** 牛客城市选项。 */
@Component
public class NowcoderOptions extends PlatformOptions {

    public NowcoderOptions(ObjectMapper objectMapper) {
        super("nowcoder-options.json", objectMapper);
    }
}
