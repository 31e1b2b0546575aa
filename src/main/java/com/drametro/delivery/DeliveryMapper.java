package com.drametro.delivery;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

/** Plain CRUD over the delivery table. */
@Mapper
public interface DeliveryMapper extends BaseMapper<Delivery> {
}
