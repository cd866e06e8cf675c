package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobEntity;

/**
 * 定时任务服务接口
 */
public interface SysJobService extends IService<SysJobEntity> {
    
    /**
     * 立即执行任务
     * 
     * @param jobId 任务ID
     */
    void runJob(String jobId);
    
    /**
     * 暂停任务
     * 
     * @param jobId 任务ID
     */
    void pauseJob(String jobId);
    
    /**
     * 恢复任务
     * 
     * @param jobId 任务ID
     */
    void resumeJob(String jobId);
    
    /**
     * 校验Cron表达式
     * 
     * @param cronExpression Cron表达式
     * @return 是否有效
     */
    boolean checkCronExpression(String cronExpression);
}
