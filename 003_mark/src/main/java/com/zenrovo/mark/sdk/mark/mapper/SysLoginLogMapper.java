/*
 * Inherits MyBatis-Plus CRUD for SysLoginLogEntity rows and declares no extra methods.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysLoginLogEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysLoginLogMapper extends BaseMapper<SysLoginLogEntity> {
}
