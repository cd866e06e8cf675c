/*
 * Stores mark tasks and their sub tasks through two MyBatis-Plus mappers. It maps rows to and from
 * the OFDMarkTask, TaskInfo and SubTaskInfoVo models with Spring BeanUtils, which copies
 * properties that share a name and type. Updating a sub task is the one place with cross-table
 * logic: after the sub task is written, every sibling under the same task id is reloaded and the
 * parent task's status is rewritten from them. Lookups by id return null when no row exists, while
 * the list methods treat empty results differently, as noted on each.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.zenrovo.mark.sdk.mark.common.TaskStatus;
import com.zenrovo.mark.sdk.mark.mapper.SubTaskMapper;
import com.zenrovo.mark.sdk.mark.mapper.TaskMapper;
import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.TaskInfo;
import com.zenrovo.mark.sdk.mark.model.entity.SubTaskEntity;
import com.zenrovo.mark.sdk.mark.model.entity.TaskEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.SubTaskInfoVo;
import com.zenrovo.mark.sdk.mark.service.AsyncTaskRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("sqliteTaskRepository")
public class SQLiteTaskRepository implements AsyncTaskRepository {

    private static final Logger log = LoggerFactory.getLogger(SQLiteTaskRepository.class);

    @Autowired
    private TaskMapper taskMapper;

    @Autowired
    private SubTaskMapper subTaskMapper;


    @Override
    public void saveSubTask(SubTaskEntity subTaskEntity) {
        subTaskMapper.insert(subTaskEntity);
    }

    @Override
    @Scheduled(fixedRate = 60 * 60 * 1000)
    public void cleanTasks() {
    }

    @Override
    public synchronized void updateSubTask(OFDMarkTask ofdMarkTask) {
        SubTaskEntity subTaskEntity = new SubTaskEntity();
        String taskId = ofdMarkTask.getTaskId();
        BeanUtils.copyProperties(ofdMarkTask, subTaskEntity);
        // The entity is built fresh from the task, so updateById matches on whatever id the
        // property copy carried over. Zero rows means no sub task had that id.
        int updatedRows = subTaskMapper.updateById(subTaskEntity);
        if (updatedRows > 0) {
            log.info("子任务更新成功，subTaskId: {}", ofdMarkTask.getSubTaskId());
        } else {
            log.warn("未找到子任务记录，更新失败，subTaskId: {}", ofdMarkTask.getSubTaskId());
        }
        // Derive the parent task status from the statuses of all its sub tasks
        List<SubTaskEntity> subTaskEntities = subTaskMapper.selectByTaskId(taskId);
        // With no sub tasks under the id, the parent task is left untouched.
        if (CollectionUtil.isNotEmpty(subTaskEntities)) {
            TaskEntity taskEntity = taskMapper.selectById(taskId);
            // The checks run in order and the first match wins. For example, [PENDING, PROCESSING]
            // gives PROCESSING because the processing check comes first, [COMPLETED, COMPLETED]
            // gives COMPLETED, and [FAILED, COMPLETED] falls through to the last branch.
            if (subTaskEntities.stream().allMatch(task -> TaskStatus.COMPLETED.name().equals(task.getTaskStatus()))) {
                taskEntity.setTaskStatus(TaskStatus.COMPLETED.name());
            } else if (subTaskEntities.stream().allMatch(task -> TaskStatus.FAILED.name().equals(task.getTaskStatus()))) {
                taskEntity.setTaskStatus(TaskStatus.FAILED.name());
            } else if (subTaskEntities.stream().anyMatch(task -> TaskStatus.PROCESSING.name().equals(task.getTaskStatus()))) {
                taskEntity.setTaskStatus(TaskStatus.PROCESSING.name());
            } else if (subTaskEntities.stream().anyMatch(task -> TaskStatus.PENDING.name().equals(task.getTaskStatus()))) {
                taskEntity.setTaskStatus(TaskStatus.PENDING.name());
            } else {
                // None is pending or processing: the sub tasks have ended with mixed results
                taskEntity.setTaskStatus(TaskStatus.COMPLETED.name());
            }
            taskMapper.updateById(taskEntity);
        }
    }

    @Override
    public OFDMarkTask getSubTask(String subTaskId) {
        SubTaskEntity subTaskEntity = subTaskMapper.selectById(subTaskId);
        if (Objects.isNull(subTaskEntity)) {
            // An id that matches no row yields null, not an exception.
            return null;
        }
        OFDMarkTask ofdMarkTask = new OFDMarkTask();
        BeanUtils.copyProperties(subTaskEntity, ofdMarkTask);
        return ofdMarkTask;
    }

    @Override
    public void removeSubTask(String subTaskId) {
        subTaskMapper.deleteById(subTaskId);
    }

    @Override
    public void saveTask(TaskEntity task) {
        taskMapper.insert(task);
    }

    @Override
    public TaskInfo getTask(String taskId) {
        // Returns a copy in TaskInfo form, or null when no task has this id; getTaskById below
        // returns the raw entity instead.
        TaskEntity taskEntity = taskMapper.selectById(taskId);
        if (Objects.nonNull(taskEntity)) {
            TaskInfo taskInfo = new TaskInfo();
            BeanUtils.copyProperties(taskEntity, taskInfo);
            return taskInfo;
        }
        return null;
    }

    @Override
    public TaskEntity getTaskById(String taskId) {
        return taskMapper.selectById(taskId);
    }

    @Override
    public void removeTask(String taskId) {
        taskMapper.deleteById(taskId);
    }

    @Override
    public List<TaskInfo> listByUserId(String userId) {
        return taskMapper.selectByUserId(userId);
    }

    @Override
    public List<SubTaskInfoVo> listSubTask(String taskId) {
        LambdaQueryWrapper<SubTaskEntity> wrapper = Wrappers.lambdaQuery(SubTaskEntity.class)
                .eq(SubTaskEntity::getTaskId, taskId);
        List<SubTaskEntity> subTaskEntities = subTaskMapper.selectList(wrapper);
        if (CollectionUtil.isNotEmpty(subTaskEntities)) {
            return subTaskEntities.stream().map(subTaskEntity -> {
                SubTaskInfoVo subTaskInfoVo = new SubTaskInfoVo();
                BeanUtils.copyProperties(subTaskEntity, subTaskInfoVo);
                return subTaskInfoVo;
            }).collect(Collectors.toList());
        }
        // Unlike findSubTasksByStatus, an empty result gives null rather than an empty list, so
        // callers must check for null.
        return null;
    }

    @Override
    public void updateTask(TaskEntity task) {
        taskMapper.updateById(task);
    }

    @Override
    public List<SubTaskEntity> getSubTaskByFileId(String fileId) {
        // Returns every sub task whose input file id equals fileId, whichever parent task it
        // belongs to.
        return subTaskMapper.selectList(Wrappers.lambdaQuery(SubTaskEntity.class).eq(SubTaskEntity::getInputFileId, fileId));
    }

    @Override
    public List<OFDMarkTask> findSubTasksByStatus(List<String> statuses) {
        LambdaQueryWrapper<SubTaskEntity> wrapper = Wrappers.lambdaQuery(SubTaskEntity.class)
                .in(SubTaskEntity::getTaskStatus, statuses);
        List<SubTaskEntity> subTaskEntities = subTaskMapper.selectList(wrapper);
        if (CollectionUtil.isNotEmpty(subTaskEntities)) {
            return subTaskEntities.stream().map(subTaskEntity -> {
                OFDMarkTask ofdMarkTask = new OFDMarkTask();
                BeanUtils.copyProperties(subTaskEntity, ofdMarkTask);
                return ofdMarkTask;
            }).collect(Collectors.toList());
        }
        // When nothing matches, callers get an empty mutable list rather than null.
        return new ArrayList<>();
    }
}
