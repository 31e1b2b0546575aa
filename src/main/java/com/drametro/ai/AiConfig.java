package com.drametro.ai;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * AI 打招呼配置。
 *
 * <ul>
 *   <li>{@code enabled} 默认 false。</li>
 *   <li>{@code baseUrl} 端点根；{@code model} 模型名；{@code apiKey} 凭据。</li>
 *   <li>{@code persona} 候选人简介（具体事实驱动，少写抽象词如"诚恳/积极"）。</li>
 * </ul>
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AiConfig {

    /**
     * Off unless set. baseUrl, model and persona default to empty strings, while mode and apiKey
     * stay null.
     */
    boolean enabled = false;
    String mode;
    String baseUrl = "";
    String apiKey;
    String model = "";
    String persona = "";
    double temperature = 0.9;
}
