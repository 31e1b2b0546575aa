/*
 * Gives ConfigEntry rows the inherited MyBatis-Plus CRUD methods.
 */
package com.drametro.system;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConfigMapper extends BaseMapper<ConfigEntry> {
}
