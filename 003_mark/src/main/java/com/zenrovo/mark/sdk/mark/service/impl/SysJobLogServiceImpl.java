/*
 * Persists scheduled-job execution logs and clears them in bulk, delegating to the MyBatis-Plus
 * base service.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysJobLogMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysJobLogEntity;
import com.zenrovo.mark.sdk.mark.service.SysJobLogService;

import org.springframework.stereotype.Service;

/**
 * 定时任务日志服务实现类
 * 提供定时任务日志管理相关服务实现
 * 
 */
@Service
public class SysJobLogServiceImpl extends ServiceImpl<SysJobLogMapper, SysJobLogEntity> implements SysJobLogService {

    /**
     * 添加任务日志
     * @param jobLog 任务日志实体
     */
    @Override
    public void addJobLog(SysJobLogEntity jobLog) {
        // Stores the entity as given; SysJobServiceImpl.createJobLog sets its id and times
        // beforehand.
        this.save(jobLog);
    }

    /**
     * 清理任务日志
     */
    @Override
    public void cleanJobLog() {
        // The wrapper carries no conditions, so the delete has no WHERE filter and applies to the
        // whole log table.
        LambdaQueryWrapper<SysJobLogEntity> wrapper = new LambdaQueryWrapper<>();
        // 清空所有任务日志
        this.remove(wrapper);
    }

}
