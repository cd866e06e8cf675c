package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysPermissionEntity;

import java.util.List;

/**
 * 权限 Service 接口
 * 
 * 提供权限的查询和管理功能
 */
public interface SysPermissionService extends IService<SysPermissionEntity> {
    
    /**
     * 获取所有启用的权限列表
     * 
     * @return 权限列表
     */
    List<SysPermissionEntity> getEnabledPermissionList();
    
    /**
     * 获取角色的权限标识列表
     * 
     * @param roleId 角色ID
     * @return 权限标识列表
     */
    List<String> getPermissionCodesByRoleId(String roleId);
    
    /**
     * 获取用户的权限标识列表
     * 
     * @param userId 用户ID
     * @return 权限标识列表
     */
    List<String> getPermissionCodesByUserId(String userId);
    
    /**
     * 获取角色已分配的权限ID列表
     * 
     * @param roleId 角色ID
     * @return 权限ID列表
     */
    List<String> getPermissionIdsByRoleId(String roleId);
}
