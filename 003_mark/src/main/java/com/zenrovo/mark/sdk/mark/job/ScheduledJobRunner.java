package com.zenrovo.mark.sdk.mark.job;

import cn.hutool.core.util.StrUtil;

import com.zenrovo.mark.sdk.mark.model.entity.SysJobEntity;
import com.zenrovo.mark.sdk.mark.service.SysBackupService;
import com.zenrovo.mark.sdk.mark.service.SysJobService;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.stereotype.Component;

/**
 * 定时任务调度器
 * 每分钟检查一次数据库中的定时任务配置，并执行到期的备份任务
 */
@Component
public class ScheduledJobRunner {
    
    private static final Logger log = LoggerFactory.getLogger(ScheduledJobRunner.class);

    private static final long PERIOD_MILLIS = 60000;

    @Autowired
    private SysJobService sysJobService;
    
    @Autowired
    private BackupJobExecutor backupJobExecutor;

    @Autowired
    private SysBackupService sysBackupService;
    
    /**
     * 每分钟执行一次，检查定时任务配置
     */
    @Scheduled(fixedRate = PERIOD_MILLIS) // 每分钟执行一次
    public void runScheduledJobs() {
        // The outer catch logs a failure of the job list query instead of letting it escape the
        // scheduled method.
        try {
            // 查询所有定时任务
            List<SysJobEntity> jobs = sysJobService.list();
            
            for (SysJobEntity job : jobs) {
                // Only enabled jobs, status 1, are checked. Null status is skipped without an
                // exception.
                if (job.getStatus() != null && job.getStatus() == 1) {
                    // 检查是否应该执行；执行器写任务日志，并跳过一分钟内已执行过的任务
                    if (isJobDue(job) && backupJobExecutor.shouldRunJob(job)) {
                        backupJobExecutor.executeBackupJob(job);
                        backupJobExecutor.updateLastRunTime(job);
                    }
                }
            }
        } catch (Exception e) {
            log.error("执行定时任务调度失败", e);
        }
    }
    
    /**
     * 检查任务是否到期执行
     */
    private boolean isJobDue(SysJobEntity job) {
        // A job with a blank cron expression is never due.
        if (StrUtil.isBlank(job.getCronExpression())) {
            return false;
        }
        
        try {
            // An invalid cron expression throws here and is logged, and the job is treated as not
            // due. It is not disabled. Jobs are stored with five fields (minute first, as
            // SysJobServiceImpl checks them); Spring's trigger wants a leading seconds field.
            String cron = job.getCronExpression().trim();
            CronTrigger trigger = new CronTrigger(cron.split("\\s+").length == 5 ? "0 " + cron : cron);
            // The next fire time after the start of the runner's last period (one minute): when it
            // is not in the future, a fire time fell within that period and the job is due.
            Date periodStart = new Date(System.currentTimeMillis() - PERIOD_MILLIS);
            SimpleTriggerContext triggerContext = new SimpleTriggerContext(null, null, periodStart);
            
            Date nextExecutionTime = trigger.nextExecutionTime(triggerContext);
            if (nextExecutionTime == null) {
                return false;
            }
            
            // 将Date转换为LocalDateTime
            LocalDateTime nextExecution = nextExecutionTime.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            
            // 如果下次执行时间在现在或之前，则需要执行
            return nextExecution.isBefore(LocalDateTime.now()) || nextExecution.isEqual(LocalDateTime.now());
        } catch (Exception e) {
            log.warn("解析cron表达式失败: {}", job.getCronExpression(), e);
            return false;
        }
    }
    
    /**
     * 执行定时任务
     */
    private void executeJob(SysJobEntity job) {
        // Each job has its own try, so one failing backup does not stop the loop over the rest.
        try {
            // Unlike BackupJobExecutor, this path writes no job log and does not use the
            // repeat-run check.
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
                log.debug("非备份类型任务，跳过执行: {}", invokeTarget);
            }
        } catch (Exception e) {
            log.error("执行定时备份任务失败: {}", job.getJobName(), e);
        }
    }
}
