/*
 * Administers key/value system configuration under /system/config: paged search, lookup by key or
 * by id, create, edit, delete, and an explicit cache reload. One endpoint carries no permission
 * annotation and returns a PublicConfigVo. Every save, update and delete goes to SysConfigService
 * and is followed in the same request by refreshCache, which can also be triggered on demand
 * through /refresh. Audit fields (id, creator and the creation or update time and user) are filled
 * here rather than taken from the client.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysConfigEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.PublicConfigVo;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysConfigService;

import java.time.LocalDateTime;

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

@RestController
@RequestMapping("/system/config")
public class SysConfigController {

    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Query parameters arrive on a POST. Blank strings and a null status add no condition, name
     * and key use contains matching, results are newest first, and paging defaults to page 1 of
     * size 10.
     */
    @PostMapping("/list")
    @RequiresPermission("system:config:list")
    public ResultVo<IPage<SysConfigEntity>> list(
            @RequestParam(required = false) String configName,
            @RequestParam(required = false) String configKey,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        
        Page<SysConfigEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysConfigEntity> wrapper = new LambdaQueryWrapper<>();

        if (StrUtil.isNotBlank(configName)) {
            wrapper.like(SysConfigEntity::getConfigName, configName);
        }
        if (StrUtil.isNotBlank(configKey)) {
            wrapper.like(SysConfigEntity::getConfigKey, configKey);
        }
        if (status != null) {
            wrapper.eq(SysConfigEntity::getStatus, status);
        }
        wrapper.orderByDesc(SysConfigEntity::getCreatedAt);

        IPage<SysConfigEntity> result = sysConfigService.page(page, wrapper);
        return ResultVo.success(result);
    }

    /**
     * Declared without RequiresPermission, unlike every other endpoint in this controller.
     */
    @GetMapping("/public")
    public ResultVo<PublicConfigVo> getPublicConfig() {
        return ResultVo.success(sysConfigService.getPublicConfig());
    }

    /**
     * Looks up by configKey and returns only the value string, while getInfo below looks up by the
     * generated id and returns the whole row.
     */
    @GetMapping("/key/{configKey}")
    @RequiresPermission("system:config:query")
    public ResultVo<String> getConfigValue(@PathVariable String configKey) {
        return ResultVo.success(sysConfigService.getConfigValue(configKey));
    }

    @GetMapping("/{configId}")
    @RequiresPermission("system:config:query")
    public ResultVo<SysConfigEntity> getInfo(@PathVariable String configId) {
        return ResultVo.success(sysConfigService.getById(configId));
    }

    @PostMapping
    @RequiresPermission("system:config:add")
    public ResultVo<String> add(@RequestBody SysConfigEntity entity) {
        if (StrUtil.isBlank(entity.getConfigName())) {
            return ResultVo.fail("配置名称不能为空");
        }
        // Only blankness of name and key is checked before saving.
        if (StrUtil.isBlank(entity.getConfigKey())) {
            return ResultVo.fail("配置键不能为空");
        }
        // Any id, creator or creation time sent by the client is overwritten. fastSimpleUUID
        // yields a 32-character hex UUID without hyphens.
        entity.setId(IdUtil.fastSimpleUUID());
        entity.setCreatedBy(SecurityUtil.getUserId());
        entity.setCreatedAt(LocalDateTime.now());
        sysConfigService.save(entity);
        // The refresh runs after the save so that the reload sees the new row.
        sysConfigService.refreshCache();
        return ResultVo.success(entity.getId());
    }

    @PutMapping
    @RequiresPermission("system:config:edit")
    public ResultVo<Void> edit(@RequestBody SysConfigEntity entity) {
        // Only the id is required; name and key are not re-validated on edit.
        if (StrUtil.isBlank(entity.getId())) {
            return ResultVo.fail("配置ID不能为空");
        }
        entity.setUpdatedBy(SecurityUtil.getUserId());
        entity.setUpdatedAt(LocalDateTime.now());
        sysConfigService.updateById(entity);
        sysConfigService.refreshCache();
        return ResultVo.success();
    }

    @DeleteMapping("/{configId}")
    @RequiresPermission("system:config:delete")
    public ResultVo<Void> remove(@PathVariable String configId) {
        // The refresh follows the removal so that the reload no longer includes the deleted row.
        sysConfigService.removeById(configId);
        sysConfigService.refreshCache();
        return ResultVo.success();
    }

    /**
     * Uses the same permission string as edit. It lets a reload be forced without changing any
     * row.
     */
    @PostMapping("/refresh")
    @RequiresPermission("system:config:edit")
    public ResultVo<Void> refreshCache() {
        sysConfigService.refreshCache();
        return ResultVo.success();
    }
}
