package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysMenuEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 菜单映射
 */
@Mapper
public interface SysMenuMapper extends BaseMapper<SysMenuEntity> {

    /**
     * 用户的角色所分配的菜单
     */
    List<SysMenuEntity> selectMenusByUserId(@Param("userId") String userId);

    /**
     * 角色所分配的菜单
     */
    List<SysMenuEntity> selectMenusByRoleId(@Param("roleId") String roleId);

    /**
     * 用户的角色所分配菜单的权限标识
     */
    List<String> selectPermissionCodesByUserId(@Param("userId") String userId);
}
