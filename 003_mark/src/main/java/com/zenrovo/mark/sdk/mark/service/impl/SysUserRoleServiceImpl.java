/*
 * Maintains user-to-role link rows: inserting a batch of links for a user, deleting every link of
 * a user, and listing a user's role IDs. UserServiceImpl replaces a user's roles by calling
 * deleteUserRoles and then saveUserRoles. SysRoleServiceImpl reads getUserRoleIds before it
 * filters for enabled roles.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysUserRoleMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserRoleEntity;
import com.zenrovo.mark.sdk.mark.service.SysUserRoleService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户与角色的关联
 */
@Service
public class SysUserRoleServiceImpl extends ServiceImpl<SysUserRoleMapper, SysUserRoleEntity> implements SysUserRoleService {

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveUserRoles(String userId, List<String> roleIds) {
        // A null or empty list is a no-op, so callers may pass a request's optional role list
        // straight through.
        if (roleIds == null || roleIds.isEmpty()) {
            return;
        }
        // Every link created in one call shares this single timestamp.
        LocalDateTime now = LocalDateTime.now();
        // Duplicates are not removed, so a role ID listed twice becomes two rows. Because of the
        // transaction, a failed insert rolls back the ones before it.
        for (String roleId : roleIds) {
            SysUserRoleEntity userRole = new SysUserRoleEntity();
            userRole.setId(IdUtil.fastSimpleUUID());
            userRole.setUserId(userId);
            userRole.setRoleId(roleId);
            userRole.setCreatedAt(now);
            this.save(userRole);
        }
    }

    @Override
    public void deleteUserRoles(String userId) {
        this.remove(new LambdaQueryWrapper<SysUserRoleEntity>().eq(SysUserRoleEntity::getUserId, userId));
    }

    @Override
    public List<String> getUserRoleIds(String userId) {
        // Maps link rows to role IDs in database order, keeping duplicates. No check is made that
        // the roles exist or are enabled.
        return this.list(new LambdaQueryWrapper<SysUserRoleEntity>().eq(SysUserRoleEntity::getUserId, userId))
                .stream().map(SysUserRoleEntity::getRoleId).collect(Collectors.toList());
    }
}
