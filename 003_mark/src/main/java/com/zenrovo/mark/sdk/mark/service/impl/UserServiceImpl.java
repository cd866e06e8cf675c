/*
 * Manages user accounts and resolves what each user may do. It covers listing and filtered paging,
 * create, update and delete, status changes, and password change and reset through the injected
 * PasswordEncoder. Role data comes from two sources: SysUserRoleService gives raw links, and
 * SysRoleService gives enabled roles only. Permissions merge role permission rows with menu
 * permission codes. Writes that touch both the user row and its role links run in one transaction,
 * so a failure on the links undoes the user change. Most operations report a missing user through
 * getExistingUser's RuntimeException; getUserDetail returns null instead.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysMenuMapper;
import com.zenrovo.mark.sdk.mark.mapper.SysPermissionMapper;
import com.zenrovo.mark.sdk.mark.mapper.SysRolePermissionMapper;
import com.zenrovo.mark.sdk.mark.mapper.SystemUserMapper;
import com.zenrovo.mark.sdk.mark.model.BaseQueryModel;
import com.zenrovo.mark.sdk.mark.model.entity.SysPermissionEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysRolePermissionEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserRoleEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SystemUserEntity;
import com.zenrovo.mark.sdk.mark.model.request.AddUserRequest;
import com.zenrovo.mark.sdk.mark.model.request.ChangePasswordRequest;
import com.zenrovo.mark.sdk.mark.model.request.ResetPasswordRequest;
import com.zenrovo.mark.sdk.mark.model.request.UpdateUserRequest;
import com.zenrovo.mark.sdk.mark.model.request.UserQueryRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.UserDetailVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserListVo;
import com.zenrovo.mark.sdk.mark.model.rsp.UserVo;
import com.zenrovo.mark.sdk.mark.service.SysRoleService;
import com.zenrovo.mark.sdk.mark.service.SysUserRoleService;
import com.zenrovo.mark.sdk.mark.service.UserService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户服务：密码以 BCrypt 保存
 */
@Service
public class UserServiceImpl extends ServiceImpl<SystemUserMapper, SystemUserEntity> implements UserService {

    /**
     * Hashes passwords on add, change and reset, and checks the old password in changePassword.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private SysUserRoleService sysUserRoleService;

    @Autowired
    private SysRoleService sysRoleService;

    /**
     * Used only by getUserPermissions to map role IDs to permission IDs.
     */
    @Autowired
    private SysRolePermissionMapper sysRolePermissionMapper;

    @Autowired
    private SysPermissionMapper sysPermissionMapper;

    /**
     * Supplies menu-derived permission codes, which are merged after role permissions.
     */
    @Autowired
    private SysMenuMapper sysMenuMapper;

    @Override
    public List<UserVo> selectListByQueryModel(BaseQueryModel userQueryModels) {
        String name = userQueryModels.getName();
        // A blank name adds no filter. Otherwise a user matches when username or realName contains
        // the name. Wrapping the two likes in and() keeps the or inside one group. Results run
        // oldest first.
        return this.list(new LambdaQueryWrapper<SystemUserEntity>()
                        .and(StrUtil.isNotBlank(name), w -> w.like(SystemUserEntity::getUsername, name)
                                .or().like(SystemUserEntity::getRealName, name))
                        .orderByAsc(SystemUserEntity::getCreatedAt))
                .stream().map(user -> {
                    UserVo vo = new UserVo();
                    BeanUtils.copyProperties(user, vo);
                    return vo;
                }).collect(Collectors.toList());
    }

    @Override
    public SystemUserEntity selectUserByName(String login) {
        // Exact username match. The false flag returns the first row instead of throwing if names
        // repeat.
        return this.getOne(new LambdaQueryWrapper<SystemUserEntity>().eq(SystemUserEntity::getUsername, login), false);
    }

    @Override
    public IPage<UserListVo> queryUserList(UserQueryRequest request) {
        // Each condition is added only when its request field is non-blank or non-null, so an
        // empty request pages all users, newest first.
        LambdaQueryWrapper<SystemUserEntity> wrapper = new LambdaQueryWrapper<SystemUserEntity>()
                .like(StrUtil.isNotBlank(request.getUsername()), SystemUserEntity::getUsername, request.getUsername())
                .like(StrUtil.isNotBlank(request.getRealName()), SystemUserEntity::getRealName, request.getRealName())
                .like(StrUtil.isNotBlank(request.getPhone()), SystemUserEntity::getPhone, request.getPhone())
                .eq(request.getStatus() != null, SystemUserEntity::getStatus, request.getStatus())
                .orderByDesc(SystemUserEntity::getCreatedAt);
        // The role filter is resolved in two steps: first the IDs of users linked to the role,
        // then an IN condition on the user query.
        if (StrUtil.isNotBlank(request.getRoleId())) {
            List<String> userIds = sysUserRoleService.list(new LambdaQueryWrapper<SysUserRoleEntity>()
                            .eq(SysUserRoleEntity::getRoleId, request.getRoleId()))
                    .stream().map(SysUserRoleEntity::getUserId).collect(Collectors.toList());
            // When no user holds the role, an empty page with the requested numbers is returned
            // without querying users, so the IN list is never empty.
            if (userIds.isEmpty()) {
                return new Page<>(request.getPageNum(), request.getPageSize());
            }
            wrapper.in(SystemUserEntity::getId, userIds);
        }
        // Each row on the page costs further lookups: getUserRoleIds returns every linked ID,
        // while getRoleCodesByUserId returns only enabled roles. roleIds and roleCodes can
        // therefore differ when a linked role is disabled.
        return this.page(new Page<>(request.getPageNum(), request.getPageSize()), wrapper).convert(user -> {
            UserListVo vo = new UserListVo();
            BeanUtils.copyProperties(user, vo);
            vo.setRoleIds(sysUserRoleService.getUserRoleIds(user.getId()));
            vo.setRoleCodes(sysRoleService.getRoleCodesByUserId(user.getId()));
            return vo;
        });
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String addUser(AddUserRequest request, String operatorId) {
        // Passing null as the excluded ID makes every existing user count toward the clash.
        if (checkUsernameExists(request.getUsername(), null)) {
            throw new RuntimeException("用户名已存在");
        }
        SystemUserEntity user = new SystemUserEntity();
        // Request fields are copied first. The ID, hashed password, status, creator and creation
        // time are then overwritten, so request values for those are never stored. New users start
        // at status 1.
        BeanUtils.copyProperties(request, user);
        user.setId(IdUtil.fastSimpleUUID());
        user.setPassword(passwordEncoder.encode(request.getPassword()));
        user.setStatus(1);
        user.setCreatedBy(operatorId);
        user.setCreatedAt(LocalDateTime.now());
        this.save(user);
        // Runs inside this transaction. A null or empty roleIds leaves the user with no links.
        sysUserRoleService.saveUserRoles(user.getId(), request.getRoleIds());
        return user.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateUser(UpdateUserRequest request, String operatorId) {
        SystemUserEntity user = getExistingUser(request.getId());
        // Spring's copyProperties also copies null values, so request fields left null become null
        // on the loaded entity before updateById.
        BeanUtils.copyProperties(request, user);
        user.setUpdatedBy(operatorId);
        user.setUpdatedAt(LocalDateTime.now());
        this.updateById(user);
        // 传入角色列表时整体替换
        if (request.getRoleIds() != null) {
            // A null role list leaves links untouched. An empty list deletes them all and inserts
            // none.
            sysUserRoleService.deleteUserRoles(user.getId());
            sysUserRoleService.saveUserRoles(user.getId(), request.getRoleIds());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteUser(String userId, String operatorId) {
        // Throws for an unknown ID before anything is deleted. Removing the user row and the links
        // shares one transaction.
        getExistingUser(userId);
        this.removeById(userId);
        sysUserRoleService.deleteUserRoles(userId);
    }

    @Override
    public void updateUserStatus(String userId, Integer status, String operatorId) {
        // Throws for an unknown ID. The status value is stored without any range check.
        SystemUserEntity user = getExistingUser(userId);
        user.setStatus(status);
        user.setUpdatedBy(operatorId);
        user.setUpdatedAt(LocalDateTime.now());
        this.updateById(user);
    }

    @Override
    public UserDetailVo getUserDetail(String userId) {
        // A null ID short-circuits to null without a query; an unknown ID also yields null.
        SystemUserEntity user = userId == null ? null : this.getById(userId);
        if (user == null) {
            return null;
        }
        UserDetailVo vo = new UserDetailVo();
        BeanUtils.copyProperties(user, vo);
        vo.setRoleIds(sysUserRoleService.getUserRoleIds(userId));
        vo.setRoleCodes(sysRoleService.getRoleCodesByUserId(userId));
        vo.setPermissions(getUserPermissions(userId));
        return vo;
    }

    @Override
    public void changePassword(ChangePasswordRequest request, String userId) {
        SystemUserEntity user = getExistingUser(userId);
        // The raw old password is compared against the stored hash. On a mismatch nothing is
        // written.
        if (!passwordEncoder.matches(request.getOldPassword(), user.getPassword())) {
            throw new RuntimeException("原密码错误");
        }
        user.setPassword(passwordEncoder.encode(request.getNewPassword()));
        // The user is recorded as their own updater.
        user.setUpdatedBy(userId);
        user.setUpdatedAt(LocalDateTime.now());
        this.updateById(user);
    }

    /**
     * 未给出新密码时生成 8 位随机密码；返回明文新密码
     */
    @Override
    public String resetPassword(ResetPasswordRequest request, String operatorId) {
        SystemUserEntity user = getExistingUser(request.getUserId());
        // A blank or null new password is replaced by an 8-character string from RandomUtil. Only
        // the hash is stored; the plain value is returned so the caller can pass it on.
        String newPassword = StrUtil.isNotBlank(request.getNewPassword()) ? request.getNewPassword() : RandomUtil.randomString(8);
        user.setPassword(passwordEncoder.encode(newPassword));
        user.setUpdatedBy(operatorId);
        user.setUpdatedAt(LocalDateTime.now());
        this.updateById(user);
        return newPassword;
    }

    @Override
    public void updateLastLoginInfo(String userId, String loginIp) {
        // Builds a new entity holding only the ID and the two login fields instead of loading the
        // user. No existence check is made, so an unknown ID updates zero rows.
        SystemUserEntity user = new SystemUserEntity();
        user.setId(userId);
        user.setLastLoginIp(loginIp);
        user.setLastLoginTime(LocalDateTime.now());
        this.updateById(user);
    }

    @Override
    public boolean checkUsernameExists(String username, String excludeUserId) {
        // A blank excludeUserId checks all users. A non-blank one skips that user, so keeping
        // one's own name on update is not a clash.
        return this.count(new LambdaQueryWrapper<SystemUserEntity>()
                .eq(SystemUserEntity::getUsername, username)
                .ne(StrUtil.isNotBlank(excludeUserId), SystemUserEntity::getId, excludeUserId)) > 0;
    }

    @Override
    public List<String> getUserRoleCodes(String userId) {
        return sysRoleService.getRoleCodesByUserId(userId);
    }

    /**
     * 用户角色所拥有的权限标识，加上分配给这些角色的菜单的权限标识；从不返回 null
     */
    @Override
    public List<String> getUserPermissions(String userId) {
        Set<String> permissions = new LinkedHashSet<>();
        // Enabled roles only, via getEnabledRolesOfUser.
        List<String> roleIds = sysRoleService.getRoleIdsByUserId(userId);
        if (!roleIds.isEmpty()) {
            // Collects permission IDs from role-permission links. A duplicate ID shared by two
            // roles is harmless because the result is a set.
            List<String> permissionIds = sysRolePermissionMapper.selectList(new LambdaQueryWrapper<SysRolePermissionEntity>()
                            .in(SysRolePermissionEntity::getRoleId, roleIds))
                    .stream().map(SysRolePermissionEntity::getPermissionId).collect(Collectors.toList());
            if (!permissionIds.isEmpty()) {
                // Only permissions with status 1 contribute their codes.
                sysPermissionMapper.selectList(new LambdaQueryWrapper<SysPermissionEntity>()
                                .in(SysPermissionEntity::getId, permissionIds)
                                .eq(SysPermissionEntity::getStatus, 1))
                        .forEach(permission -> permissions.add(permission.getPermissionCode()));
            }
        }
        // Menu codes are added even when the user has no roles. The LinkedHashSet keeps the
        // first-seen order, role codes then menu codes, and drops repeats.
        permissions.addAll(sysMenuMapper.selectPermissionCodesByUserId(userId));
        // Removes null and blank codes. For example, role codes "a" and "" plus menu codes "a" and
        // "b" end as ["a", "b"].
        permissions.removeIf(StrUtil::isBlank);
        // Copies the set into a new list, which may be empty.
        return new ArrayList<>(permissions);
    }

    private SystemUserEntity getExistingUser(String userId) {
        // Same null guard as getUserDetail, but a missing user throws here instead of returning
        // null.
        SystemUserEntity user = userId == null ? null : this.getById(userId);
        if (Objects.isNull(user)) {
            throw new RuntimeException("用户不存在");
        }
        return user;
    }
}
