/*
 * Role lookups: lists enabled roles as view objects, and resolves a user's enabled roles in two
 * steps. First it takes the user's role IDs from the user-role link service, then it loads only
 * those roles whose status is 1. getRoleCodesByUserId and getRoleIdsByUserId share the private
 * getEnabledRolesOfUser query, so both apply the same rule and return lists of the same length and
 * order.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.constants.RoleType;
import com.zenrovo.mark.sdk.mark.mapper.SysRoleMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysRoleEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.RoleVo;
import com.zenrovo.mark.sdk.mark.service.SysRoleService;
import com.zenrovo.mark.sdk.mark.service.SysUserRoleService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 角色服务
 */
@Service
public class SysRoleServiceImpl extends ServiceImpl<SysRoleMapper, SysRoleEntity> implements SysRoleService {

    /**
     * Source of the raw user-to-role links that getEnabledRolesOfUser filters.
     */
    @Autowired
    private SysUserRoleService sysUserRoleService;

    /**
     * 启用的角色，按排序号升序
     */
    @Override
    public List<RoleVo> getEnabledRoleList() {
        // Status 1 is the enabled filter used throughout this class; sortOrder ascending gives the
        // display order.
        return this.list(new LambdaQueryWrapper<SysRoleEntity>()
                        .eq(SysRoleEntity::getStatus, 1)
                        .orderByAsc(SysRoleEntity::getSortOrder))
                .stream().map(role -> {
                    RoleVo vo = new RoleVo();
                    // Copies the properties that match by name, then sets permission from RoleType
                    // by role code, so permission never comes from the entity itself.
                    BeanUtils.copyProperties(role, vo);
                    vo.setPermission(RoleType.getPermissionByCode(role.getRoleCode()));
                    return vo;
                }).collect(Collectors.toList());
    }

    /**
     * 用户已启用角色的编码
     */
    @Override
    public List<String> getRoleCodesByUserId(String userId) {
        return getEnabledRolesOfUser(userId).stream().map(SysRoleEntity::getRoleCode).collect(Collectors.toList());
    }

    /**
     * 用户已启用角色的ID
     */
    @Override
    public List<String> getRoleIdsByUserId(String userId) {
        return getEnabledRolesOfUser(userId).stream().map(SysRoleEntity::getId).collect(Collectors.toList());
    }

    /**
     * 用户已启用、未删除的角色
     */
    private List<SysRoleEntity> getEnabledRolesOfUser(String userId) {
        List<String> roleIds = sysUserRoleService.getUserRoleIds(userId);
        // A user with no links gets a new empty list and no role query is run, so the IN condition
        // below always has at least one ID.
        if (roleIds.isEmpty()) {
            return new ArrayList<>();
        }
        // No ordering is applied here, unlike getEnabledRoleList. Linked IDs whose role is
        // disabled or absent are dropped without error.
        return this.list(new LambdaQueryWrapper<SysRoleEntity>()
                .in(SysRoleEntity::getId, roleIds)
                .eq(SysRoleEntity::getStatus, 1));
    }
}
