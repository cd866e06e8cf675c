/*
 * Manages announcement records under /system/notice: paged search, lookup, create, update, delete,
 * publish and revoke. Search builds a MyBatis-Plus lambda query from optional title, type and
 * status filters. Create and update fill in the id and audit fields from SecurityUtil before
 * saving through SysNoticeService, which also carries out publishing and revoking.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysNoticeEntity;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysNoticeService;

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

/**
 * 公告管理 前端控制器
 */
@RestController
@RequestMapping("/system/notice")
public class SysNoticeController {

    /**
     * Provides the generic paging, lookup, save, update and remove calls, plus publishNotice and
     * revokeNotice.
     */
    @Autowired
    private SysNoticeService sysNoticeService;

    /**
     * 分页查询公告列表
     */
    @PostMapping("/list")
    @RequiresPermission("system:notice:list")
    public ResultVo<IPage<SysNoticeEntity>> list(
            @RequestParam(required = false) String noticeTitle,
            @RequestParam(required = false) Integer noticeType,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        // Defaults of 1 and 10 apply when pageNum or pageSize is omitted.
        Page<SysNoticeEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysNoticeEntity> wrapper = new LambdaQueryWrapper<>();
        // Title is a substring match and is skipped when blank. Type and status match exactly and
        // are skipped only when null, so 0 still acts as a filter.
        if (StrUtil.isNotBlank(noticeTitle)) {
            wrapper.like(SysNoticeEntity::getNoticeTitle, noticeTitle);
        }
        if (noticeType != null) {
            wrapper.eq(SysNoticeEntity::getNoticeType, noticeType);
        }
        if (status != null) {
            wrapper.eq(SysNoticeEntity::getStatus, status);
        }
        // Newest notices are listed first, by creation time.
        wrapper.orderByDesc(SysNoticeEntity::getCreatedAt);
        return ResultVo.success(sysNoticeService.page(page, wrapper));
    }

    /**
     * 根据公告ID查询详情
     */
    @GetMapping("/{noticeId}")
    @RequiresPermission("system:notice:query")
    public ResultVo<SysNoticeEntity> getInfo(@PathVariable String noticeId) {
        // Whatever getById returns for the id is wrapped in ResultVo.success without further
        // checks.
        return ResultVo.success(sysNoticeService.getById(noticeId));
    }

    /**
     * 新增公告
     */
    @PostMapping
    @RequiresPermission("system:notice:add")
    public ResultVo<String> add(@RequestBody SysNoticeEntity entity) {
        // Only the title is required; all other fields are saved as sent.
        if (StrUtil.isBlank(entity.getNoticeTitle())) {
            return ResultVo.fail("公告标题不能为空");
        }
        // A new hyphen-free UUID replaces any id the client sent, and the creator and creation
        // time come from the current login and the server clock. The new id is returned once save
        // completes.
        entity.setId(IdUtil.fastSimpleUUID());
        entity.setCreatedBy(SecurityUtil.getUserId());
        entity.setCreatedAt(LocalDateTime.now());
        sysNoticeService.save(entity);
        return ResultVo.success(entity.getId());
    }

    /**
     * 修改公告
     */
    @PutMapping
    @RequiresPermission("system:notice:edit")
    public ResultVo<Void> edit(@RequestBody SysNoticeEntity entity) {
        // An update needs only the id. The updater and update time are then overwritten on the
        // server before updateById runs.
        if (StrUtil.isBlank(entity.getId())) {
            return ResultVo.fail("公告ID不能为空");
        }
        entity.setUpdatedBy(SecurityUtil.getUserId());
        entity.setUpdatedAt(LocalDateTime.now());
        sysNoticeService.updateById(entity);
        return ResultVo.success();
    }

    /**
     * 删除公告
     */
    @DeleteMapping("/{noticeId}")
    @RequiresPermission("system:notice:delete")
    public ResultVo<Void> remove(@PathVariable String noticeId) {
        // Deletion forwards the id and reports success as soon as removeById returns.
        sysNoticeService.removeById(noticeId);
        return ResultVo.success();
    }

    /**
     * 发布公告
     */
    @PutMapping("/publish/{noticeId}")
    @RequiresPermission("system:notice:edit")
    public ResultVo<Void> publish(@PathVariable String noticeId) {
        // Publishing and revoking are done wholly by the service. Both routes share the
        // system:notice:edit code that edit also uses.
        sysNoticeService.publishNotice(noticeId);
        return ResultVo.success();
    }

    /**
     * 撤回公告
     */
    @PutMapping("/revoke/{noticeId}")
    @RequiresPermission("system:notice:edit")
    public ResultVo<Void> revoke(@PathVariable String noticeId) {
        sysNoticeService.revokeNotice(noticeId);
        return ResultVo.success();
    }
}
