/*
 * Exposes REST endpoints under /permission to list, page, read, create, edit, delete and change
 * the status of permission records. Each endpoint hands storage to SysPermissionService and wraps
 * the outcome in ResultVo. Write endpoints stamp the acting user from SecurityUtil.getUserId() and
 * the current time before saving. Create and update both refuse a permission code already held by
 * another row. Missing records and duplicate codes come back as ResultVo.fail messages, not
 * exceptions.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysPermissionEntity;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysPermissionService;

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
 * 权限控制器
 * 用于管理系统权限点
 */
@RestController
@RequestMapping("/permission")
public class PermissionController {

    /**
     * Field-injected by Spring and used for every read and write in this controller.
     */
    @Autowired
    private SysPermissionService sysPermissionService;

    /**
     * 获取已启用的权限列表
     */
    @GetMapping("/list")
    public ResultVo<List<SysPermissionEntity>> getPermissionList() {
        // Filtering to enabled rows happens inside the service. This route has no
        // @RequiresPermission.
        List<SysPermissionEntity> permissionList = sysPermissionService.getEnabledPermissionList();
        return ResultVo.success(permissionList);
    }

    /**
     * 查询权限列表（分页）
     */
    @PostMapping("/page")
    @RequiresPermission("permission:list")
    public ResultVo<IPage<SysPermissionEntity>> queryPermissionList(
            @RequestParam(required = false) String permissionName,
            @RequestParam(required = false) String permissionCode,
            @RequestParam(required = false) Integer permissionType,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        
        // Page numbers start at 1: the defaults 1 and 10 give the first ten rows, and pageNum 3
        // with pageSize 10 covers rows 21 to 30.
        Page<SysPermissionEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysPermissionEntity> queryWrapper = new LambdaQueryWrapper<>();
        
        // Text filters are added only when not blank, so "  " acts like no filter. like matches
        // substrings, so "user" matches any name containing it.
        if (StrUtil.isNotBlank(permissionName)) {
            queryWrapper.like(SysPermissionEntity::getPermissionName, permissionName);
        }
        if (StrUtil.isNotBlank(permissionCode)) {
            queryWrapper.like(SysPermissionEntity::getPermissionCode, permissionCode);
        }
        // Numeric filters use exact match and are skipped only when null, so 0 is a real filter
        // value.
        if (permissionType != null) {
            queryWrapper.eq(SysPermissionEntity::getPermissionType, permissionType);
        }
        if (status != null) {
            queryWrapper.eq(SysPermissionEntity::getStatus, status);
        }
        
        // Rows on the page are ordered by their stored sortOrder, ascending.
        queryWrapper.orderByAsc(SysPermissionEntity::getSortOrder);
        
        // The returned IPage holds this page's records plus the total count for the whole filter.
        IPage<SysPermissionEntity> result = sysPermissionService.page(page, queryWrapper);
        return ResultVo.success(result);
    }

    /**
     * 根据ID获取权限详情
     */
    @GetMapping("/{permissionId}")
    @RequiresPermission("permission:query")
    public ResultVo<SysPermissionEntity> getPermissionDetail(@PathVariable String permissionId) {
        SysPermissionEntity permission = sysPermissionService.getById(permissionId);
        // An unknown id yields a fail message rather than a success with a null payload.
        if (permission == null) {
            return ResultVo.fail("权限不存在");
        }
        return ResultVo.success(permission);
    }

    /**
     * 新增权限
     */
    @PostMapping
    @RequiresPermission("permission:add")
    public ResultVo<String> addPermission(@RequestBody SysPermissionEntity permission) {
        // Name and code must be non-null and non-empty. Unlike the paged query's isNotBlank,
        // whitespace-only values pass here.
        if (permission.getPermissionName() == null || permission.getPermissionName().isEmpty()) {
            return ResultVo.fail("权限名称不能为空");
        }
        if (permission.getPermissionCode() == null || permission.getPermissionCode().isEmpty()) {
            return ResultVo.fail("权限编码不能为空");
        }
        
        // Codes are unique: any existing row with the same code rejects the request before
        // anything is written.
        LambdaQueryWrapper<SysPermissionEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(SysPermissionEntity::getPermissionCode, permission.getPermissionCode());
        long count = sysPermissionService.count(queryWrapper);
        if (count > 0) {
            return ResultVo.fail("权限编码已存在");
        }
        
        String currentUserId = SecurityUtil.getUserId();
        // The id is always generated here as a hyphen-less UUID, replacing any id sent in the
        // body.
        permission.setId(IdUtil.fastSimpleUUID());
        permission.setCreatedBy(currentUserId);
        permission.setCreatedAt(LocalDateTime.now());
        // Absent optional fields get defaults (status 1, sortOrder 0, parentId "0"), while values
        // the client sent are kept.
        permission.setStatus(permission.getStatus() == null ? 1 : permission.getStatus());
        permission.setSortOrder(permission.getSortOrder() == null ? 0 : permission.getSortOrder());
        permission.setParentId(permission.getParentId() == null ? "0" : permission.getParentId());
        
        sysPermissionService.save(permission);
        // The generated id is returned so the caller can address the new record.
        return ResultVo.success(permission.getId());
    }

    /**
     * 修改权限
     */
    @PutMapping
    @RequiresPermission("permission:edit")
    public ResultVo<Void> updatePermission(@RequestBody SysPermissionEntity permission) {
        if (permission.getId() == null || permission.getId().isEmpty()) {
            return ResultVo.fail("权限ID不能为空");
        }
        
        // Loading the current row confirms it exists and supplies the stored code for the
        // comparison below.
        SysPermissionEntity existPermission = sysPermissionService.getById(permission.getId());
        if (existPermission == null) {
            return ResultVo.fail("权限不存在");
        }
        
        // The duplicate check runs only when a code is sent that differs from the stored one. The
        // ne on id keeps the row from counting against itself.
        if (permission.getPermissionCode() != null && !permission.getPermissionCode().equals(existPermission.getPermissionCode())) {
            LambdaQueryWrapper<SysPermissionEntity> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(SysPermissionEntity::getPermissionCode, permission.getPermissionCode())
                       .ne(SysPermissionEntity::getId, permission.getId());
            long count = sysPermissionService.count(queryWrapper);
            if (count > 0) {
                return ResultVo.fail("权限编码已存在");
            }
        }
        
        // The updater is stamped from the security context, then the request entity is written by
        // its id.
        permission.setUpdatedBy(SecurityUtil.getUserId());
        permission.setUpdatedAt(LocalDateTime.now());
        
        sysPermissionService.updateById(permission);
        return ResultVo.success();
    }

    /**
     * 删除权限
     */
    @DeleteMapping("/{permissionId}")
    @RequiresPermission("permission:delete")
    public ResultVo<Void> deletePermission(@PathVariable String permissionId) {
        // Existence is checked first, so an unknown id returns a fail message instead of a
        // success.
        SysPermissionEntity permission = sysPermissionService.getById(permissionId);
        if (permission == null) {
            return ResultVo.fail("权限不存在");
        }
        
        sysPermissionService.removeById(permissionId);
        return ResultVo.success();
    }

    /**
     * 修改权限状态
     */
    @PutMapping("/{permissionId}/status/{status}")
    @RequiresPermission("permission:edit")
    public ResultVo<Void> updatePermissionStatus(@PathVariable String permissionId, 
                                                  @PathVariable Integer status) {
        SysPermissionEntity permission = sysPermissionService.getById(permissionId);
        if (permission == null) {
            return ResultVo.fail("权限不存在");
        }
        
        // Any integer from the path is stored as the status, with no range check here. The whole
        // loaded entity is written back.
        permission.setStatus(status);
        permission.setUpdatedBy(SecurityUtil.getUserId());
        permission.setUpdatedAt(LocalDateTime.now());
        
        sysPermissionService.updateById(permission);
        return ResultVo.success();
    }
}
