/*
 * Stores the 58 platform config as JSON under the key "wuba" through ConfigService. get passes a
 * new empty WubaConfig as the fallback, and save writes the whole object back under the same key.
 */
package com.drametro.wuba;

import com.drametro.delivery.PlatformConfig;
import com.drametro.system.ConfigService;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.stereotype.Service;

/**
 * 58 同城平台配置，经 {@link ConfigService} 以 JSON 持久化（key=wuba）。
 */
@Service
public class WubaProperties {

    public static final String CONFIG_KEY = "wuba";

    private final ConfigService configService;

    public WubaProperties(ConfigService configService) {
        this.configService = configService;
    }

    public WubaConfig get() {
        // Reads through ConfigService on every call; nothing is cached here.
        return configService.getJson(CONFIG_KEY, WubaConfig.class, new WubaConfig());
    }

    public void save(WubaConfig config) {
        configService.setJson(CONFIG_KEY, config);
    }

    /** 58 配置 = 通用 PlatformConfig。 */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class WubaConfig extends PlatformConfig {
    }
}
