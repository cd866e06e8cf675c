/*
 * Gives MyBatis-Plus CRUD access to AiModelConfigEntity rows through inherited BaseMapper methods
 * only.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.AiModelConfigEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AiModelConfigMapper extends BaseMapper<AiModelConfigEntity> {
}
