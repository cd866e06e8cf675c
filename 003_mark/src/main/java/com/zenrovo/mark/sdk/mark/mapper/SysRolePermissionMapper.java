/*
 * Gives SysRolePermissionEntity records the inherited MyBatis-Plus CRUD operations, with nothing
 * else declared.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysRolePermissionEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysRolePermissionMapper extends BaseMapper<SysRolePermissionEntity> {
}
