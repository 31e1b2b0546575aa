package com.drametro.ai;

import com.drametro.system.ConfigService;

import org.springframework.stereotype.Service;

/** The AI settings, kept as {@link AiConfig} under the config key {@code ai}. */
@Service
public class AiProperties {

    private static final String KEY = "ai";

    private final ConfigService configService;

    public AiProperties(ConfigService configService) {
        this.configService = configService;
    }

    /** The stored settings, or the defaults when none were saved. */
    public AiConfig get() {
        return configService.getJson(KEY, AiConfig.class, new AiConfig());
    }

    public synchronized void save(AiConfig config) {
        configService.setJson(KEY, config);
    }

    /** Replaces only the persona; endpoint, key and the other settings stay as saved. */
    public synchronized void updatePersona(String persona) {
        AiConfig config = get();
        config.setPersona(persona == null ? "" : persona);
        save(config);
    }
}
