/*
 * Maintains the link rows between a role and its permissions. saveRolePermissions adds rows,
 * deleteRolePermissions removes every row of a role, and getRolePermissionIds reads the permission
 * ids back. Saving only appends, so replacing a role's set means calling delete first and then
 * save.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysRolePermissionMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysRolePermissionEntity;
import com.zenrovo.mark.sdk.mark.service.SysRolePermissionService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SysRolePermissionServiceImpl extends ServiceImpl<SysRolePermissionMapper, SysRolePermissionEntity> implements SysRolePermissionService {

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveRolePermissions(String roleId, List<String> permissionIds) {
        // A null or empty list returns without writing anything, so save cannot be used on its own
        // to clear a role.
        if (permissionIds == null || permissionIds.isEmpty()) {
            return;
        }

        // One timestamp is shared by the whole batch. With rollbackFor = Exception.class, a
        // failure on any insert, checked or unchecked, undoes the ones before it.
        LocalDateTime now = LocalDateTime.now();
        for (String permissionId : permissionIds) {
            SysRolePermissionEntity rolePermission = new SysRolePermissionEntity();
            rolePermission.setId(IdUtil.fastSimpleUUID());
            rolePermission.setRoleId(roleId);
            rolePermission.setPermissionId(permissionId);
            rolePermission.setCreatedAt(now);
            this.save(rolePermission);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRolePermissions(String roleId) {
        LambdaQueryWrapper<SysRolePermissionEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysRolePermissionEntity::getRoleId, roleId);
        // All rows for the role are removed in one statement; a role with no rows simply removes
        // nothing.
        this.remove(wrapper);
    }

    @Override
    public List<String> getRolePermissionIds(String roleId) {
        LambdaQueryWrapper<SysRolePermissionEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysRolePermissionEntity::getRoleId, roleId);

        return this.list(wrapper).stream()
                .map(SysRolePermissionEntity::getPermissionId)
                .collect(Collectors.toList());
    }
}
