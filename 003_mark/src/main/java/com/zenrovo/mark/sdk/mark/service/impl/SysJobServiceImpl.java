/*
 * Manages scheduled jobs. It loads a job by id and then runs it once immediately, switches its
 * status between 0 and 1, or validates a cron string with a field-count check and a regex. A run
 * prints the job name and invoke target when one is set. If a job-log service bean is present, the
 * run then writes a log row built by createJobLog, with status 1 on success or status 0 and the
 * exception message on failure. Failures are rethrown wrapped in a RuntimeException after that log
 * is written.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysJobMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobLogEntity;
import com.zenrovo.mark.sdk.mark.service.SysJobLogService;
import com.zenrovo.mark.sdk.mark.service.SysJobService;

import java.time.LocalDateTime;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 定时任务服务实现类
 * 提供定时任务管理相关服务实现
 * 
 */
@Service
public class SysJobServiceImpl extends ServiceImpl<SysJobMapper, SysJobEntity> implements SysJobService {

    /**
     * Optional injection: without a SysJobLogService bean the field stays null and executeJob
     * skips all logging.
     */
    @Autowired(required = false)
    private SysJobLogService sysJobLogService;

    /**
     * Cron表达式正则模式
     * 分 时 日 月 周 [年]
     */
    private static final Pattern CRON_PATTERN = Pattern.compile(
        "^([0-5]?\\d|\\*|\\*/\\d+|\\d+-\\d+|\\d+(,\\d+)+)\\s+" +        // 分: 0-59、*、*/n、范围、列表
        "([01]?\\d|2[0-3]|\\*|\\*/\\d+|\\d+-\\d+|\\d+(,\\d+)+)\\s+" +   // 时: 0-23、*、*/n、范围、列表
        "([012]?\\d|3[01]|\\*|\\*/\\d+|\\d+-\\d+|\\d+(,\\d+)+|\\?)\\s+" + // 日: *、*/n、范围、列表、?
        "([1-9]|1[0-2]|\\*|\\*/\\d+|\\d+-\\d+|\\d+(,\\d+)+)\\s+" +      // 月: 1-12、*、*/n、范围、列表
        "([0-6]|\\*|\\*/\\d+|\\d+-\\d+|\\d+(,\\d+)+|\\?)\\s*" +         // 周: 0-6、*、*/n、范围、列表、?
        "([0-9]{4}|\\*|\\*/\\d+|\\d+-\\d+|\\d+(,\\d+)+)?$"             // 年: 可选，4位数字、*、*/n、范围、列表
    );

    /**
     * 立即运行任务
     * @param jobId 任务ID
     */
    @Override
    public void runJob(String jobId) {
        // An unknown id makes runJob throw, whereas pauseJob and resumeJob quietly do nothing.
        SysJobEntity job = this.getById(jobId);
        if (job == null) {
            throw new RuntimeException("任务不存在");
        }
        
        // 执行任务逻辑
        executeJob(job);
    }

    /**
     * 暂停任务
     * @param jobId 任务ID
     */
    @Override
    public void pauseJob(String jobId) {
        // Status 0 marks the job paused and the loaded entity is written back; resumeJob does the
        // same with 1.
        SysJobEntity job = this.getById(jobId);
        if (job != null) {
            job.setStatus(0);
            this.updateById(job);
        }
    }

    /**
     * 恢复任务
     * @param jobId 任务ID
     */
    @Override
    public void resumeJob(String jobId) {
        SysJobEntity job = this.getById(jobId);
        if (job != null) {
            job.setStatus(1);
            this.updateById(job);
        }
    }

    /**
     * 校验Cron表达式
     * @param cronExpression Cron表达式
     * @return 是否有效
     */
    @Override
    public boolean checkCronExpression(String cronExpression) {
        // Blank input (null, empty or whitespace-only) is rejected before any split.
        if (StrUtil.isBlank(cronExpression)) {
            return false;
        }
        
        // 基础格式校验
        String[] fields = cronExpression.trim().split("\\s+");
        if (fields.length < 5 || fields.length > 6) {
            return false;
        }
        
        // 使用正则表达式进行更精确的校验
        return CRON_PATTERN.matcher(cronExpression).matches();
    }

    /**
     * 执行任务的具体逻辑
     * @param job 任务实体
     */
    private void executeJob(SysJobEntity job) {
        // The start time is captured before any work, so the success log and the failure log both
        // use it.
        LocalDateTime startTime = LocalDateTime.now();
        
        try {
            String invokeTarget = job.getInvokeTarget();
            
            // 仅输出调用目标
            if (StrUtil.isNotBlank(invokeTarget)) {
                System.out.println("执行定时任务: " + job.getJobName() + ", 目标: " + invokeTarget);
            }
            
            // 记录任务执行日志
            if (sysJobLogService != null) {
                // A success log carries status 1, with a null end time and null exception text.
                SysJobLogEntity jobLog = createJobLog(job, startTime, null, 1, null);
                sysJobLogService.addJobLog(jobLog);
            }
            
        } catch (Exception e) {
            // 记录任务执行异常日志
            if (sysJobLogService != null) {
                // An exception thrown while writing the success log also lands in this catch and
                // leads to a failure-log attempt.
                SysJobLogEntity jobLog = createJobLog(job, startTime, LocalDateTime.now(), 0, e.getMessage());
                sysJobLogService.addJobLog(jobLog);
            }
            
            // The original exception is kept as the cause, so callers of runJob still see the
            // underlying stack.
            throw new RuntimeException("执行任务失败: " + e.getMessage(), e);
        }
    }

    /**
     * 创建任务日志对象
     * @param job 任务实体
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param status 状态
     * @param exceptionInfo 异常信息
     * @return 任务日志实体
     */
    private SysJobLogEntity createJobLog(SysJobEntity job, LocalDateTime startTime, LocalDateTime endTime, Integer status, String exceptionInfo) {
        SysJobLogEntity jobLog = new SysJobLogEntity();
        // fastSimpleUUID gives a random UUID without dashes as the key; createdAt is the time the
        // log is built, not the start time.
        jobLog.setId(IdUtil.fastSimpleUUID());
        jobLog.setJobName(job.getJobName());
        jobLog.setJobGroup(job.getJobGroup());
        jobLog.setInvokeTarget(job.getInvokeTarget());
        jobLog.setJobMessage("执行任务: " + job.getJobName());
        jobLog.setStatus(status);
        jobLog.setExceptionInfo(exceptionInfo);
        jobLog.setStartTime(startTime);
        jobLog.setEndTime(endTime);
        jobLog.setCreatedAt(LocalDateTime.now());
        return jobLog;
    }

}
