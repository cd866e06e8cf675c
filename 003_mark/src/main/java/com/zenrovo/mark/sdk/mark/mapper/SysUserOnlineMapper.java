/*
 * Provides inherited MyBatis-Plus CRUD for SysUserOnlineEntity rows, with no queries declared
 * here.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserOnlineEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysUserOnlineMapper extends BaseMapper<SysUserOnlineEntity> {
}
