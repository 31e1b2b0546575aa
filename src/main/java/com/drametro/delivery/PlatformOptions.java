/*
 * Serves a platform's city list and named filter lists from one classpath JSON resource. The
 * resource is parsed into a Catalog the first time either accessor is called, and that Catalog is
 * reused after that. Nothing is read at construction, and an unknown filter key gives an empty
 * list.
 */
package com.drametro.delivery;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.core.io.ClassPathResource;

/** A platform's city and filter choices, read once from a classpath JSON file on first use. */
public class PlatformOptions {

    private final String resource;
    private final ObjectMapper mapper;
    private volatile Catalog catalog;

    public PlatformOptions(String resource, ObjectMapper mapper) {
        this.resource = resource;
        this.mapper = mapper;
    }

    public List<Option> cities() {
        return catalog().getCities();
    }

    public List<Option> filters(String key) {
        return catalog().getFilters().getOrDefault(key, List.of());
    }

    /**
     * Double-checked locking: the volatile field lets readers skip the lock once it is set, and
     * the second null test stops two first callers from both parsing the file.
     */
    private Catalog catalog() {
        if (catalog == null) {
            synchronized (this) {
                if (catalog == null) {
                    try (InputStream input = new ClassPathResource(resource).getInputStream()) {
                        catalog = mapper.readValue(input, Catalog.class);
                    } catch (Exception e) {
                        // A read or parse failure leaves catalog null, so the next call tries the
                        // resource again.
                        throw new IllegalStateException("选项文件 " + resource + " 无法读取", e);
                    }
                }
            }
        }
        return catalog;
    }

    @Data
    static class Catalog {
        private List<Option> cities = List.of();
        private Map<String, List<Option>> filters = Map.of();
    }

    @Data
    public static class Option {
        private String code;
        private String name;
    }
}
