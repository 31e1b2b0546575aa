/*
 * Binds settings under the license prefix; verifyIntervalMinutes defaults to 10, and the other two
 * default to empty.
 */
package com.drametro.license;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "license")
public class LicenseProperties {
    /** 授权服务根地址，如 https://license.example/api。 */
    private String apiBase = "";
    /** 卡密。 */
    private String cardKey = "";
    /** 重新校验间隔（分钟）。 */
    private int verifyIntervalMinutes = 10;
}
