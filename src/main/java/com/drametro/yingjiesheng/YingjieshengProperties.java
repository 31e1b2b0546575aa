/*
 * Reads and writes the run configuration as JSON under the single key yingjiesheng through
 * ConfigService. get passes a fresh empty YingjieshengConfig as the default value, and save writes
 * the whole object back under the same key.
 */
package com.drametro.yingjiesheng;

import com.drametro.delivery.PlatformConfig;
import com.drametro.system.ConfigService;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.stereotype.Service;

/** 应届生运行配置（通用字段见 {@link PlatformConfig}），以 JSON 经 ConfigService 存取。 */
@Service
public class YingjieshengProperties {

    public static final String CONFIG_KEY = "yingjiesheng";

    private final ConfigService configService;

    public YingjieshengProperties(ConfigService configService) {
        this.configService = configService;
    }

    public YingjieshengConfig get() {
        // The default object is built on every call, even when a stored value exists.
        return configService.getJson(CONFIG_KEY, YingjieshengConfig.class, new YingjieshengConfig());
    }

    public void save(YingjieshengConfig config) {
        configService.setJson(CONFIG_KEY, config);
    }

    /** 应届生无专属字段，直接复用通用基础配置。 */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class YingjieshengConfig extends PlatformConfig {
    }
}
