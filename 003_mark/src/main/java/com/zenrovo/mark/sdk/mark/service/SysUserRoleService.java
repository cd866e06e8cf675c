package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserRoleEntity;

import java.util.List;

/**
 * 用户角色关联服务
 *
 */
public interface SysUserRoleService extends IService<SysUserRoleEntity> {

    /**
     * 保存用户角色关联
     *
     * @param userId  用户ID
     * @param roleIds 角色ID列表
     */
    void saveUserRoles(String userId, List<String> roleIds);

    /**
     * 删除用户角色关联
     *
     * @param userId 用户ID
     */
    void deleteUserRoles(String userId);

    /**
     * 获取用户的角色ID列表
     *
     * @param userId 用户ID
     * @return 角色ID列表
     */
    List<String> getUserRoleIds(String userId);
}
