/*
 * Registers a Spring component that reuses the shared PlatformOptions logic, only fixing its
 * persisted file name to liepin-options.json.
 */
package com.drametro.liepin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

/**
 * 猎聘选项的读写与持久化。文件：{@code liepin-options.json}。
 * 结构/组装逻辑复用通用 {@link PlatformOptions}，本类只负责指定文件名（Spring 注册为 Bean）。
 */
@Component
public class LiepinOptions extends PlatformOptions {

    public LiepinOptions(ObjectMapper objectMapper) {
        // Spring supplies the injected ObjectMapper, which is handed to the parent unchanged.
        super("liepin-options.json", objectMapper);
    }
}
