/*
 * Reads and writes the Nowcoder settings as a single JSON value under the key "nowcoder" through
 * ConfigService; get builds a NowcoderConfig from the stored value each time it is called, and
 * save replaces the stored value.
 */
package com.drametro.nowcoder;

import com.drametro.delivery.PlatformConfig;
import com.drametro.system.ConfigService;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.stereotype.Service;

/** 牛客配置，JSON 读写，键 "nowcoder"。 */
@Service
public class NowcoderProperties {

    public static final String CONFIG_KEY = "nowcoder";

    private final ConfigService configService;

    public NowcoderProperties(ConfigService configService) {
        this.configService = configService;
    }

    public NowcoderConfig get() {
        // A new NowcoderConfig is passed as the fallback, so callers get defaults rather than null
        // when nothing has been stored.
        return configService.getJson(CONFIG_KEY, NowcoderConfig.class, new NowcoderConfig());
    }

    public void save(NowcoderConfig config) {
        configService.setJson(CONFIG_KEY, config);
    }

    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class NowcoderConfig extends PlatformConfig {

        /**
         * An empty value turns off the recruit-type rule, because localReject skips that check
         * when the trimmed value is empty.
         */
        private String recruitType = "";

    }
}
