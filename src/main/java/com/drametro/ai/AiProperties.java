package com.drametro.ai;

import org.springframework.stereotype.Service;

/** The AI settings, kept as {@link AiConfig} under the config key {@code ai}. */
@Service
public class AiProperties {

    public AiConfig get() {
        throw new UnsupportedOperationException("issue 4: AI");
    }

    public void save(AiConfig config) {
        throw new UnsupportedOperationException("issue 4: AI");
    }

    public void updatePersona(String persona) {
        throw new UnsupportedOperationException("issue 4: AI");
    }
}
