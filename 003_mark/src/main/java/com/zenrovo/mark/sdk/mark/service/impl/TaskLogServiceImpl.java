/*
 * Records task operations and pages them back out. Both createTaskLog overloads funnel into one
 * private save, which stamps a new ID and the current time. The task-object overload takes the
 * task and subtask IDs from the object, while the string overload leaves the subtask null. taskLog
 * normalises paging and delegates to a mapper query keyed by the request's task ID.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.TaskLogMapper;
import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.entity.TaskLogEntity;
import com.zenrovo.mark.sdk.mark.model.request.TaskLogRequestVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskLogRepVo;
import com.zenrovo.mark.sdk.mark.service.TaskLogService;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * 任务操作日志
 */
@Service
public class TaskLogServiceImpl extends ServiceImpl<TaskLogMapper, TaskLogEntity> implements TaskLogService {

    /**
     * 参数依次为：子任务、操作用户ID、操作、详情
     */
    @Override
    public void createTaskLog(OFDMarkTask ofdMarkTask, String userId, String action, String detail) {
        // Task ID and subtask ID are both read from the task object, so the row ties to one
        // subtask.
        save(ofdMarkTask.getTaskId(), ofdMarkTask.getSubTaskId(), userId, action, detail);
    }

    /**
     * 参数依次为：任务ID、操作用户ID、操作、详情
     */
    @Override
    public void createTaskLog(String taskId, String userId, String action, String detail) {
        // Subtask stays null, marking a log entry at whole-task level.
        save(taskId, null, userId, action, detail);
    }

    @Override
    public IPage<TaskLogRepVo> taskLog(TaskLogRequestVo taskLogRequestVo, String userId) {
        Integer pageNum = taskLogRequestVo.getPageNum();
        Integer pageSize = taskLogRequestVo.getPageSize();
        // A pageNum that is null or below 1 becomes 1, and a null pageSize becomes 10. For
        // example, pageNum 0 with a null size gives page 1 of 10 rows. A pageSize of 0 or below is
        // passed on unchanged.
        Page<TaskLogRepVo> page = new Page<>(pageNum == null || pageNum < 1 ? 1 : pageNum, pageSize == null ? 10 : pageSize);
        // Only the task ID from the request is passed to the mapper query.
        return baseMapper.selectTaskLog(page, taskLogRequestVo.getTaskId());
    }

    /**
     * Shared builder for both overloads. subTaskId may be null.
     */
    private void save(String taskId, String subTaskId, String userId, String action, String detail) {
        TaskLogEntity log = new TaskLogEntity();
        log.setId(IdUtil.fastSimpleUUID());
        log.setTaskId(taskId);
        log.setSubTaskId(subTaskId);
        log.setUserId(userId);
        log.setAction(action);
        log.setDetail(detail);
        log.setCreatedAt(LocalDateTime.now());
        // Resolves to the inherited single-entity save, because this private save takes five
        // strings.
        this.save(log);
    }
}
