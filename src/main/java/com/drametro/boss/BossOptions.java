/*
 * Spring component that loads the platform options from the file named boss-options.json through
 * the shared PlatformOptions base, using the injected Jackson mapper.
 */
package com.drametro.boss;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

@Component
public class BossOptions extends PlatformOptions {
  public BossOptions(ObjectMapper objectMapper) {
    super("boss-options.json", objectMapper);
  }
}
