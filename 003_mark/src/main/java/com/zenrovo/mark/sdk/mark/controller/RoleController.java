/*
 * Serves REST endpoints under /role to list, page, read, create, edit, delete and change the
 * status of roles. Storage goes through SysRoleService. The paged query and the detail read turn
 * entities into RoleVo through convertToVo, which adds a permission value looked up from the role
 * code rather than stored on the role. Create and update reject a role code held by another role,
 * and they stamp the acting user from SecurityUtil with the current time. Most endpoints need a
 * @RequiresPermission code, and most also carry @OperationLog with a module name and an
 * ActionType.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.OperationLog;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.constants.ActionType;
import com.zenrovo.mark.sdk.mark.constants.RoleType;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysRoleEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.RoleVo;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysRoleService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色控制器
 * 用于角色管理和角色列表查询
 */
@RestController
@RequestMapping("/role")
public class RoleController {

    /**
     * Field-injected by Spring and the only collaborator used for role storage.
     */
    @Autowired
    private SysRoleService sysRoleService;

    /**
     * 获取已启用的角色列表
     */
    @GetMapping("/enabled/list")
    public ResultVo<List<RoleVo>> getEnabledRoleList() {
        // Both list routes call the same service method, so /enabled/list and /list return the
        // same data. Neither route has a @RequiresPermission.
        List<RoleVo> roleList = sysRoleService.getEnabledRoleList();
        return ResultVo.success(roleList);
    }

    /**
     * 获取已启用的角色列表
     */
    @GetMapping("/list")
    public ResultVo<List<RoleVo>> getRoleList() {
        // Same call as getEnabledRoleList; the enabled filtering and the RoleVo building come from
        // the service.
        List<RoleVo> roleList = sysRoleService.getEnabledRoleList();
        return ResultVo.success(roleList);
    }

    /**
     * 查询角色列表（分页）
     */
    @PostMapping("/page")
    @RequiresPermission("role:list")
    @OperationLog(module = "角色管理", action = ActionType.ROLE_LIST)
    public ResultVo<IPage<RoleVo>> queryRoleList(
            @RequestParam(required = false) String roleName,
            @RequestParam(required = false) String roleCode,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        
        // Page numbers start at 1, so pageNum 2 with the default pageSize 10 covers rows 11 to 20.
        Page<SysRoleEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysRoleEntity> queryWrapper = new LambdaQueryWrapper<>();
        
        // Text filters are skipped when blank and match substrings. Status is matched exactly and
        // skipped only when null.
        if (StrUtil.isNotBlank(roleName)) {
            queryWrapper.like(SysRoleEntity::getRoleName, roleName);
        }
        if (StrUtil.isNotBlank(roleCode)) {
            queryWrapper.like(SysRoleEntity::getRoleCode, roleCode);
        }
        if (status != null) {
            queryWrapper.eq(SysRoleEntity::getStatus, status);
        }
        
        queryWrapper.orderByAsc(SysRoleEntity::getSortOrder);
        
        // The query runs on entities. convert then maps each record through convertToVo while
        // keeping the page number, size and total.
        IPage<SysRoleEntity> roleEntityPage = sysRoleService.page(page, queryWrapper);
        IPage<RoleVo> result = roleEntityPage.convert(this::convertToVo);
        return ResultVo.success(result);
    }

    /**
     * 根据ID获取角色详情
     */
    @GetMapping("/{roleId}")
    @RequiresPermission("role:query")
    @OperationLog(module = "角色管理", action = ActionType.ROLE_QUERY)
    public ResultVo<RoleVo> getRoleDetail(@PathVariable String roleId) {
        // A missing role gives a fail message. Otherwise the entity goes through convertToVo, so
        // the payload carries the code-derived permission.
        SysRoleEntity role = sysRoleService.getById(roleId);
        if (role == null) {
            return ResultVo.fail("角色不存在");
        }
        return ResultVo.success(convertToVo(role));
    }

    /**
     * 新增角色
     */
    @PostMapping
    @RequiresPermission("role:add")
    @OperationLog(module = "角色管理", action = ActionType.ROLE_ADD)
    public ResultVo<String> addRole(@RequestBody SysRoleEntity sysRoleEntity) {
        // Name and code must be non-null and non-empty; whitespace-only values are accepted here.
        if (sysRoleEntity.getRoleName() == null || sysRoleEntity.getRoleName().isEmpty()) {
            return ResultVo.fail("角色名称不能为空");
        }
        if (sysRoleEntity.getRoleCode() == null || sysRoleEntity.getRoleCode().isEmpty()) {
            return ResultVo.fail("角色编码不能为空");
        }
        
        // Role codes are unique, and convertToVo derives permissions from the code, so a duplicate
        // is refused before any field is set.
        LambdaQueryWrapper<SysRoleEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(SysRoleEntity::getRoleCode, sysRoleEntity.getRoleCode());
        long count = sysRoleService.count(queryWrapper);
        if (count > 0) {
            return ResultVo.fail("角色编码已存在");
        }
        
        String currentUserId = SecurityUtil.getUserId();
        // The id is always generated here as a hyphen-less UUID, replacing any id in the body.
        sysRoleEntity.setId(IdUtil.fastSimpleUUID());
        sysRoleEntity.setCreatedBy(currentUserId);
        sysRoleEntity.setCreatedAt(LocalDateTime.now());
        // A missing status becomes 1 and a missing sortOrder becomes 0. Unlike addPermission, no
        // parent id default is set.
        sysRoleEntity.setStatus(sysRoleEntity.getStatus() == null ? 1 : sysRoleEntity.getStatus());
        sysRoleEntity.setSortOrder(sysRoleEntity.getSortOrder() == null ? 0 : sysRoleEntity.getSortOrder());
        
        sysRoleService.save(sysRoleEntity);
        return ResultVo.success(sysRoleEntity.getId());
    }

    /**
     * 修改角色
     */
    @PutMapping
    @RequiresPermission("role:edit")
    @OperationLog(module = "角色管理", action = ActionType.ROLE_EDIT)
    public ResultVo<Void> updateRole(@RequestBody SysRoleEntity sysRoleEntity) {
        // An update needs an id to address the row, so an empty or missing id fails before any
        // lookup.
        if (sysRoleEntity.getId() == null || sysRoleEntity.getId().isEmpty()) {
            return ResultVo.fail("角色ID不能为空");
        }
        
        SysRoleEntity existRole = sysRoleService.getById(sysRoleEntity.getId());
        if (existRole == null) {
            return ResultVo.fail("角色不存在");
        }
        
        // Only a new, different code is checked, and the ne on id keeps this role from counting
        // against itself. A null code skips the check.
        if (sysRoleEntity.getRoleCode() != null && !sysRoleEntity.getRoleCode().equals(existRole.getRoleCode())) {
            LambdaQueryWrapper<SysRoleEntity> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(SysRoleEntity::getRoleCode, sysRoleEntity.getRoleCode())
                       .ne(SysRoleEntity::getId, sysRoleEntity.getId());
            long count = sysRoleService.count(queryWrapper);
            if (count > 0) {
                return ResultVo.fail("角色编码已存在");
            }
        }
        
        sysRoleEntity.setUpdatedBy(SecurityUtil.getUserId());
        sysRoleEntity.setUpdatedAt(LocalDateTime.now());
        
        sysRoleService.updateById(sysRoleEntity);
        return ResultVo.success();
    }

    /**
     * 删除角色
     */
    @DeleteMapping("/{roleId}")
    @RequiresPermission("role:delete")
    @OperationLog(module = "角色管理", action = ActionType.ROLE_DELETE)
    public ResultVo<Void> deleteRole(@PathVariable String roleId) {
        // Existence is checked first, so an unknown id returns a fail message instead of a
        // success.
        SysRoleEntity role = sysRoleService.getById(roleId);
        if (role == null) {
            return ResultVo.fail("角色不存在");
        }
        
        sysRoleService.removeById(roleId);
        return ResultVo.success();
    }

    /**
     * 修改角色状态
     */
    @PutMapping("/{roleId}/status/{status}")
    @RequiresPermission("role:edit")
    public ResultVo<Void> updateRoleStatus(@PathVariable String roleId, 
                                            @PathVariable Integer status) {
        // Changes only the status and updater fields on the loaded row. Unlike the other role
        // writes, this endpoint has no @OperationLog.
        SysRoleEntity role = sysRoleService.getById(roleId);
        if (role == null) {
            return ResultVo.fail("角色不存在");
        }
        
        role.setStatus(status);
        role.setUpdatedBy(SecurityUtil.getUserId());
        role.setUpdatedAt(LocalDateTime.now());
        
        sysRoleService.updateById(role);
        return ResultVo.success();
    }

    /**
     * Copies the display fields from the entity into a new RoleVo. It is called once per record by
     * the paged query and once by the detail read.
     */
    private RoleVo convertToVo(SysRoleEntity sysRoleEntity) {
        RoleVo vo = new RoleVo();
        vo.setId(sysRoleEntity.getId());
        vo.setRoleName(sysRoleEntity.getRoleName());
        vo.setRoleCode(sysRoleEntity.getRoleCode());
        vo.setDescription(sysRoleEntity.getDescription());
        vo.setStatus(sysRoleEntity.getStatus());
        vo.setSortOrder(sysRoleEntity.getSortOrder());
        // 根据角色编码获取对应的权限
        vo.setPermission(RoleType.getPermissionByCode(sysRoleEntity.getRoleCode()));
        return vo;
    }
}
