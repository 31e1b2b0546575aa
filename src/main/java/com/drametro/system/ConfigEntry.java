/*
 * MyBatis-Plus row of the config table, keyed by a caller-supplied config_key, holding the JSON
 * value and its write time as text.
 */
package com.drametro.system;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/** One row of the key/value table {@code config}. */
@Data
@TableName("config")
public class ConfigEntry {
    @TableId(value = "config_key", type = IdType.INPUT)
    private String configKey;
    private String configValue;
    private String updatedAt;
}
