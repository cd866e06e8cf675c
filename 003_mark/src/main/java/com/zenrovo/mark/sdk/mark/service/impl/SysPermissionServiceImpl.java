/*
 * Resolves permission codes for a role or a user by walking the link tables. A user maps to roles
 * through SysUserRoleMapper, roles map to permission ids through SysRolePermissionMapper, and the
 * ids map to permission rows through this service's own mapper. Only permissions with status 1
 * produce codes, and each lookup returns an empty list as soon as a step finds nothing, without
 * issuing the later queries.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysPermissionMapper;
import com.zenrovo.mark.sdk.mark.mapper.SysRolePermissionMapper;
import com.zenrovo.mark.sdk.mark.mapper.SysUserRoleMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysPermissionEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysRolePermissionEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserRoleEntity;
import com.zenrovo.mark.sdk.mark.service.SysPermissionService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysPermissionServiceImpl extends ServiceImpl<SysPermissionMapper, SysPermissionEntity> implements SysPermissionService {

    @Autowired
    private SysRolePermissionMapper sysRolePermissionMapper;

    @Autowired
    private SysUserRoleMapper sysUserRoleMapper;

    @Override
    public List<SysPermissionEntity> getEnabledPermissionList() {
        LambdaQueryWrapper<SysPermissionEntity> wrapper = new LambdaQueryWrapper<>();
        // Only enabled permissions (status 1) are returned, in ascending sortOrder.
        wrapper.eq(SysPermissionEntity::getStatus, 1)
                .orderByAsc(SysPermissionEntity::getSortOrder);
        return this.list(wrapper);
    }

    @Override
    public List<String> getPermissionCodesByRoleId(String roleId) {
        // 1. 通过角色ID获取权限ID列表
        List<String> permissionIds = getPermissionIdsByRoleId(roleId);
        // Returning early avoids building an IN condition from an empty id list.
        if (permissionIds.isEmpty()) {
            return Collections.emptyList();
        }

        // 2. 通过权限ID列表获取权限编码
        LambdaQueryWrapper<SysPermissionEntity> wrapper = new LambdaQueryWrapper<>();
        // Ids that point to a disabled or missing permission drop out here, so the code list can
        // be shorter than permissionIds.
        wrapper.in(SysPermissionEntity::getId, permissionIds)
                .eq(SysPermissionEntity::getStatus, 1);

        return this.list(wrapper).stream()
                .map(SysPermissionEntity::getPermissionCode)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getPermissionCodesByUserId(String userId) {
        // A null or empty userId returns an empty list without touching the database.
        if (userId == null || userId.isEmpty()) {
            return Collections.emptyList();
        }

        // 1. 通过用户ID获取角色ID列表
        LambdaQueryWrapper<SysUserRoleEntity> roleWrapper = new LambdaQueryWrapper<>();
        roleWrapper.eq(SysUserRoleEntity::getUserId, userId);
        List<SysUserRoleEntity> userRoles = sysUserRoleMapper.selectList(roleWrapper);

        if (userRoles.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> roleIds = userRoles.stream()
                .map(SysUserRoleEntity::getRoleId)
                .collect(Collectors.toList());

        // 2. 通过角色ID列表获取权限ID列表（去重）
        LambdaQueryWrapper<SysRolePermissionEntity> rolePermissionWrapper = new LambdaQueryWrapper<>();
        rolePermissionWrapper.in(SysRolePermissionEntity::getRoleId, roleIds);
        List<SysRolePermissionEntity> rolePermissions = sysRolePermissionMapper.selectList(rolePermissionWrapper);

        if (rolePermissions.isEmpty()) {
            return Collections.emptyList();
        }

        // distinct is needed because roles can share a permission. Example: R1 has {P1, P2} and R2
        // has {P2}, so the ids become [P1, P2], and each enabled one yields its code once.
        List<String> permissionIds = rolePermissions.stream()
                .map(SysRolePermissionEntity::getPermissionId)
                .distinct()
                .collect(Collectors.toList());

        // 3. 通过权限ID列表获取权限编码
        LambdaQueryWrapper<SysPermissionEntity> permissionWrapper = new LambdaQueryWrapper<>();
        permissionWrapper.in(SysPermissionEntity::getId, permissionIds)
                .eq(SysPermissionEntity::getStatus, 1);

        return this.list(permissionWrapper).stream()
                .map(SysPermissionEntity::getPermissionCode)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getPermissionIdsByRoleId(String roleId) {
        LambdaQueryWrapper<SysRolePermissionEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysRolePermissionEntity::getRoleId, roleId);

        // Raw ids from the link table, with no status filter, kept in the order and multiplicity
        // the mapper returns.
        return sysRolePermissionMapper.selectList(wrapper).stream()
                .map(SysRolePermissionEntity::getPermissionId)
                .collect(Collectors.toList());
    }
}
