/*
 * Stores the Lagou platform config as JSON under the key lagou through ConfigService. get and save
 * are its only access path, and this class keeps no state besides the service.
 */
package com.drametro.lagou;

import com.drametro.delivery.PlatformConfig;
import com.drametro.system.ConfigService;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.stereotype.Service;

/**
 * 拉勾非选项配置，以键 {@code lagou} 通过 ConfigService 存取。
 */
@Service
public class LagouProperties {

    public static final String CONFIG_KEY = "lagou";

    private final ConfigService configService;

    public LagouProperties(ConfigService configService) {
        this.configService = configService;
    }

    public LagouConfig get() {
        // A new empty LagouConfig is passed as the fallback, so callers can get inherited defaults
        // instead of handling null.
        return configService.getJson(CONFIG_KEY, LagouConfig.class, new LagouConfig());
    }

    public void save(LagouConfig config) {
        configService.setJson(CONFIG_KEY, config);
    }

    /** 拉勾平台配置，沿用通用平台字段。 */
    @ToString
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class LagouConfig extends PlatformConfig {
    }
}
