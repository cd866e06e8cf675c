package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysRolePermissionEntity;

import java.util.List;

/**
 * 角色权限关联服务
 *
 */
public interface SysRolePermissionService extends IService<SysRolePermissionEntity> {

    /**
     * 保存角色权限关联
     *
     * @param roleId       角色ID
     * @param permissionIds 权限ID列表
     */
    void saveRolePermissions(String roleId, List<String> permissionIds);

    /**
     * 删除角色权限关联
     *
     * @param roleId 角色ID
     */
    void deleteRolePermissions(String roleId);

    /**
     * 获取角色的权限ID列表
     *
     * @param roleId 角色ID
     * @return 权限ID列表
     */
    List<String> getRolePermissionIds(String roleId);
}
