package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysRoleEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.RoleVo;

import java.util.List;

/**
 * 角色服务接口
 *
 */
public interface SysRoleService extends IService<SysRoleEntity> {

    /**
     * 获取启用的角色列表
     *
     * @return 角色列表
     */
    List<RoleVo> getEnabledRoleList();

    /**
     * 根据用户ID获取角色编码列表
     *
     * @param userId 用户ID
     * @return 角色编码列表
     */
    List<String> getRoleCodesByUserId(String userId);

    /**
     * 根据用户ID获取角色ID列表
     *
     * @param userId 用户ID
     * @return 角色ID列表
     */
    List<String> getRoleIdsByUserId(String userId);
}
