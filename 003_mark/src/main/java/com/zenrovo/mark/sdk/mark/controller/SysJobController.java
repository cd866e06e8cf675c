/*
 * Exposes REST endpoints under /system/job for managing scheduled job records and for reading or
 * clearing their execution logs. The list endpoints build a MyBatis-Plus lambda query from
 * whichever optional filters are present and pass it, with a page request, to the matching
 * service. Create and update validate the body in the controller, stamp audit fields from
 * SecurityUtil, and then persist through SysJobService. Run, pause, resume and log cleaning go
 * straight to the services, and every endpoint wraps its result in ResultVo.
 */
package com.zenrovo.mark.sdk.mark.controller;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobLogEntity;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysJobLogService;
import com.zenrovo.mark.sdk.mark.service.SysJobService;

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
 * 定时任务调度管理 前端控制器
 */
@RestController
@RequestMapping("/system/job")
public class SysJobController {

    /**
     * Handles job records: paging, lookup, save, update, cron syntax checks and the run, pause and
     * resume actions.
     */
    @Autowired
    private SysJobService sysJobService;

    /**
     * Used only by the two log endpoints, for paging and for clearing execution logs.
     */
    @Autowired
    private SysJobLogService sysJobLogService;

    /**
     * 分页查询任务列表
     */
    @PostMapping("/list")
    @RequiresPermission("system:job:list")
    public ResultVo<IPage<SysJobEntity>> list(
            @RequestParam(required = false) String jobName,
            @RequestParam(required = false) String jobGroup,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        // pageNum and pageSize fall back to 1 and 10 when absent, so a bare request asks for the
        // first ten rows.
        Page<SysJobEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysJobEntity> wrapper = new LambdaQueryWrapper<>();
        // Each filter is added only when supplied. isNotBlank also drops whitespace-only text, so
        // a jobName of two spaces adds no name filter, while a real name becomes a LIKE substring
        // match.
        if (StrUtil.isNotBlank(jobName)) {
            wrapper.like(SysJobEntity::getJobName, jobName);
        }
        if (StrUtil.isNotBlank(jobGroup)) {
            wrapper.eq(SysJobEntity::getJobGroup, jobGroup);
        }
        // A null status adds no filter, but any non-null value, including 0, is matched exactly.
        if (status != null) {
            wrapper.eq(SysJobEntity::getStatus, status);
        }
        // Newest jobs come first, by creation time descending.
        wrapper.orderByDesc(SysJobEntity::getCreatedAt);
        return ResultVo.success(sysJobService.page(page, wrapper));
    }

    /**
     * 根据任务ID查询详情
     */
    @GetMapping("/{jobId}")
    @RequiresPermission("system:job:query")
    public ResultVo<SysJobEntity> getInfo(@PathVariable String jobId) {
        return ResultVo.success(sysJobService.getById(jobId));
    }

    /**
     * 新增定时任务
     */
    @PostMapping
    @RequiresPermission("system:job:add")
    public ResultVo<String> add(@RequestBody SysJobEntity entity) {
        // Checks run in this order, and the first failure returns its message without saving:
        // name, invoke target, non-blank cron, then cron syntax via the service.
        if (StrUtil.isBlank(entity.getJobName())) {
            return ResultVo.fail("任务名称不能为空");
        }
        if (StrUtil.isBlank(entity.getInvokeTarget())) {
            return ResultVo.fail("调用目标不能为空");
        }
        if (StrUtil.isBlank(entity.getCronExpression())) {
            return ResultVo.fail("cron表达式不能为空");
        }
        // Syntax is checked only after the blank check, so checkCronExpression never receives a
        // blank expression here.
        if (!sysJobService.checkCronExpression(entity.getCronExpression())) {
            return ResultVo.fail("cron表达式格式不正确");
        }
        // Fields left out of the body get fixed defaults: group DEFAULT, misfire policy "3",
        // concurrent 1 and status 1. Values the client does send are kept.
        if (StrUtil.isBlank(entity.getJobGroup())) {
            entity.setJobGroup("DEFAULT");
        }
        if (entity.getMisfirePolicy() == null) {
            entity.setMisfirePolicy("3");
        }
        if (entity.getConcurrent() == null) {
            entity.setConcurrent(1);
        }
        if (entity.getStatus() == null) {
            entity.setStatus(1);
        }
        // Any id in the body is replaced with a new hyphen-free UUID, so the client cannot choose
        // the id; that id is what the response returns after save.
        entity.setId(IdUtil.fastSimpleUUID());
        // The creator and creation time come from the current login and the server clock, not from
        // the request.
        entity.setCreatedBy(SecurityUtil.getUserId());
        entity.setCreatedAt(LocalDateTime.now());
        sysJobService.save(entity);
        return ResultVo.success(entity.getId());
    }

    /**
     * 修改定时任务
     */
    @PutMapping
    @RequiresPermission("system:job:edit")
    public ResultVo<Void> edit(@RequestBody SysJobEntity entity) {
        // Only the id is mandatory for an update; no other field is checked for presence here.
        if (StrUtil.isBlank(entity.getId())) {
            return ResultVo.fail("任务ID不能为空");
        }
        // 如果修改了cron表达式，校验格式
        if (StrUtil.isNotBlank(entity.getCronExpression())
                && !sysJobService.checkCronExpression(entity.getCronExpression())) {
            return ResultVo.fail("cron表达式格式不正确");
        }
        // The update audit fields are set on the server and overwrite any values sent in the body.
        entity.setUpdatedBy(SecurityUtil.getUserId());
        entity.setUpdatedAt(LocalDateTime.now());
        sysJobService.updateById(entity);
        return ResultVo.success();
    }

    /**
     * 删除定时任务
     */
    @DeleteMapping("/{jobId}")
    @RequiresPermission("system:job:delete")
    public ResultVo<Void> remove(@PathVariable String jobId) {
        sysJobService.removeById(jobId);
        return ResultVo.success();
    }

    /**
     * 立即执行一次任务
     */
    @PostMapping("/run/{jobId}")
    @RequiresPermission("system:job:run")
    public ResultVo<Void> run(@PathVariable String jobId) {
        // Running, pausing and resuming are left wholly to SysJobService; the controller only
        // forwards the id.
        sysJobService.runJob(jobId);
        return ResultVo.success();
    }

    /**
     * 暂停任务
     */
    @PutMapping("/pause/{jobId}")
    @RequiresPermission("system:job:edit")
    public ResultVo<Void> pause(@PathVariable String jobId) {
        sysJobService.pauseJob(jobId);
        return ResultVo.success();
    }

    /**
     * 恢复任务
     */
    @PutMapping("/resume/{jobId}")
    @RequiresPermission("system:job:edit")
    public ResultVo<Void> resume(@PathVariable String jobId) {
        sysJobService.resumeJob(jobId);
        return ResultVo.success();
    }

    /**
     * 分页查询任务执行日志
     */
    @PostMapping("/log/list")
    @RequiresPermission("system:job:list")
    public ResultVo<IPage<SysJobLogEntity>> logList(
            @RequestParam(required = false) String jobName,
            @RequestParam(required = false) String jobGroup,
            @RequestParam(required = false) Integer status,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        // Works like list, but over SysJobLogEntity rows: name substring, exact group, exact
        // status, newest log first, and a default of page 1 with 10 rows.
        Page<SysJobLogEntity> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<SysJobLogEntity> wrapper = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(jobName)) {
            wrapper.like(SysJobLogEntity::getJobName, jobName);
        }
        if (StrUtil.isNotBlank(jobGroup)) {
            wrapper.eq(SysJobLogEntity::getJobGroup, jobGroup);
        }
        if (status != null) {
            wrapper.eq(SysJobLogEntity::getStatus, status);
        }
        wrapper.orderByDesc(SysJobLogEntity::getCreatedAt);
        return ResultVo.success(sysJobLogService.page(page, wrapper));
    }

    /**
     * 清空任务执行日志
     */
    @DeleteMapping("/log/clean")
    @RequiresPermission("system:job:delete")
    public ResultVo<Void> cleanLog() {
        // Takes no filter or id; what gets removed is decided entirely by cleanJobLog.
        sysJobLogService.cleanJobLog();
        return ResultVo.success();
    }
}
