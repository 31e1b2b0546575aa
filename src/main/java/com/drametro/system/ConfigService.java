/*
 * Reads and writes JSON-encoded values in the config table through ConfigMapper, one row per key.
 * Jackson converts each value to and from the type the caller asks for.
 */
package com.drametro.system;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/** Settings stored as JSON values in the {@code config} table. */
@Service
public class ConfigService {

    private final ConfigMapper mapper;
    private final ObjectMapper objectMapper;

    public ConfigService(ConfigMapper mapper, ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.objectMapper = objectMapper;
    }

    /** The stored value read as {@code type}, or {@code fallback} when the key is absent. */
    public <T> T getJson(String key, Class<T> type, T fallback) {
        ConfigEntry entry = mapper.selectById(key);
        // An absent row or a null value gives the fallback; a value that is present but unreadable
        // throws instead.
        if (entry == null || entry.getConfigValue() == null) {
            return fallback;
        }
        try {
            return objectMapper.readValue(entry.getConfigValue(), type);
        } catch (Exception e) {
            throw new IllegalStateException("配置「" + key + "」无法读取", e);
        }
    }

    /**
     * Synchronized so that two writes of a new key cannot both see no row and both insert.
     */
    public synchronized void setJson(String key, Object value) {
        ConfigEntry entry = new ConfigEntry();
        entry.setConfigKey(key);
        try {
            entry.setConfigValue(objectMapper.writeValueAsString(value));
        } catch (Exception e) {
            throw new IllegalStateException("配置「" + key + "」无法保存", e);
        }
        // The write time is stored as ISO local date-time text.
        entry.setUpdatedAt(LocalDateTime.now().toString());
        if (mapper.selectById(key) == null) {
            mapper.insert(entry);
        } else {
            mapper.updateById(entry);
        }
    }
}
