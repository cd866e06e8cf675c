/*
 * Reads and writes SysOperationLogEntity rows solely through the generic methods inherited from
 * BaseMapper.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysOperationLogEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysOperationLogMapper extends BaseMapper<SysOperationLogEntity> {
}
