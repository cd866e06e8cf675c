/*
 * Runs the backup job handed over by ScheduledJobRunner, records each run in the job log, and
 * keeps a per-job guard against running twice within a minute. executeBackupJob creates a system
 * backup when the invoke target is backup or systemBackup. It then writes one log entry built by
 * createJobLog: status 1 when no exception escaped, or 0 with the exception message otherwise.
 * shouldRunJob and updateLastRunTime share the static JOB_LAST_RUN_TIME map, so callers check
 * shouldRunJob first and call updateLastRunTime after the run, as ScheduledJobRunner does.
 */
package com.zenrovo.mark.sdk.mark.job;

import cn.hutool.core.util.IdUtil;

import com.zenrovo.mark.sdk.mark.model.entity.SysJobEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobLogEntity;
import com.zenrovo.mark.sdk.mark.service.SysBackupService;
import com.zenrovo.mark.sdk.mark.service.SysJobLogService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 备份定时任务执行器
 */
@Component
public class BackupJobExecutor {
    
    private static final Logger log = LoggerFactory.getLogger(BackupJobExecutor.class);

    @Autowired
    private SysBackupService sysBackupService;
    
    @Autowired
    private SysJobLogService sysJobLogService;
    
    // 用于记录已执行的任务，避免重复执行（key: jobId_jobGroup, value: 上次执行时间）
    private static final Map<String, String> JOB_LAST_RUN_TIME = 
            new ConcurrentHashMap<>();

    /**
     * 执行备份任务
     * @param job 定时任务实体
     */
    public void executeBackupJob(SysJobEntity job) {
        // Taken before the try so the success entry and the failure entry both start at the same
        // moment.
        LocalDateTime startTime = LocalDateTime.now();
        
        try {
            String invokeTarget = job.getInvokeTarget();
            
            // 判断任务类型，执行对应的备份操作
            if ("backup".equals(invokeTarget) || "systemBackup".equals(invokeTarget)) {
                // 系统备份任务
                String backupName = "定时任务备份_" + LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                // 创建备份
                sysBackupService.createBackup(backupName, 2, "system");
                log.info("定时备份任务执行成功: {}", job.getJobName());
            } else {
                // An unknown target only logs a warning; control still reaches the block below,
                // which records status 1.
                log.warn("未知的定时任务目标: {}", invokeTarget);
            }
            
            // 记录执行结果
            if (sysJobLogService != null) {
                SysJobLogEntity jobLog = createJobLog(job, startTime, LocalDateTime.now(), 1, null);
                sysJobLogService.addJobLog(jobLog);
            }
            
        } catch (Exception e) {
            log.error("定时备份任务执行失败: {}", job.getJobName(), e);
            
            // 记录失败日志
            if (sysJobLogService != null) {
                // Status 0 marks a failure; the message may be null when the exception carries
                // none.
                SysJobLogEntity jobLog = createJobLog(job, startTime, LocalDateTime.now(), 0, e.getMessage());
                sysJobLogService.addJobLog(jobLog);
            }
        }
    }
    
    /**
     * 创建任务日志
     */
    private SysJobLogEntity createJobLog(SysJobEntity job, LocalDateTime startTime, 
                                        LocalDateTime endTime, Integer status, String exceptionInfo) {
        // This local named log hides the class logger inside this method.
        SysJobLogEntity log = new SysJobLogEntity();
        log.setId(IdUtil.fastSimpleUUID());
        log.setJobName(job.getJobName());
        log.setJobGroup(job.getJobGroup());
        log.setInvokeTarget(job.getInvokeTarget());
        log.setJobMessage("执行任务: " + job.getJobName());
        log.setStatus(status);
        log.setExceptionInfo(exceptionInfo);
        log.setStartTime(startTime);
        log.setEndTime(endTime);
        // The creation time is read after endTime was passed in, so it falls just after endTime.
        log.setCreatedAt(LocalDateTime.now());
        return log;
    }
    
    /**
     * 检查任务是否应该执行（避免重复执行）
     * @param job 定时任务实体
     * @return true表示应该执行，false表示应该跳过
     */
    public boolean shouldRunJob(SysJobEntity job) {
        // Only status 1 counts as active; null or any other value skips the job.
        if (job.getStatus() == null || job.getStatus() != 1) {
            return false; // 任务暂停，不执行
        }
        
        // 检查该任务在最近1分钟内是否已执行过
        String jobKey = job.getId() + "_" + job.getJobGroup();
        // The key has the same form as in updateLastRunTime: for example, id 7 in group DEFAULT
        // gives 7_DEFAULT.
        String lastRunTime = JOB_LAST_RUN_TIME.get(jobKey);
        
        if (lastRunTime == null) {
            return true; // 从未执行过，可以执行
        }
        
        try {
            // Values are written by LocalDateTime.toString, which this ISO parse reads back.
            LocalDateTime lastTime = LocalDateTime.parse(lastRunTime);
            LocalDateTime now = LocalDateTime.now();
            // 如果距离上次执行时间超过1分钟，可以执行
            if (lastTime.plusMinutes(1).isBefore(now)) {
                return true;
            }
        } catch (Exception e) {
            // 解析失败，可以执行
            return true;
        }
        
        return false; // 最近1分钟内已执行过，跳过
    }
    
    /**
     * 更新任务执行时间
     */
    public void updateLastRunTime(SysJobEntity job) {
        String jobKey = job.getId() + "_" + job.getJobGroup();
        // Overwrites the previous time; entries are never removed here.
        JOB_LAST_RUN_TIME.put(jobKey, LocalDateTime.now().toString());
    }
}
