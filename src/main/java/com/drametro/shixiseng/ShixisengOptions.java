/*
 * Passes shixiseng-options.json and the injected ObjectMapper to PlatformOptions, exposing the
 * result as a Spring component.
 */
package com.drametro.shixiseng;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drametro.delivery.PlatformOptions;

import org.springframework.stereotype.Component;

@Component public class ShixisengOptions extends PlatformOptions {
  public ShixisengOptions(ObjectMapper objectMapper) { super("shixiseng-options.json", objectMapper); }
}
