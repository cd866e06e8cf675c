package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobLogEntity;

/**
 * 定时任务日志服务接口
 */
public interface SysJobLogService extends IService<SysJobLogEntity> {
    
    /**
     * 添加任务日志
     * 
     * @param jobLog 任务日志实体
     */
    void addJobLog(SysJobLogEntity jobLog);
    
    /**
     * 清空任务日志
     */
    void cleanJobLog();
}
