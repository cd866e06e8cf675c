package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.model.entity.TaskLogEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskLogRepVo;

import org.apache.ibatis.annotations.Param;

/**
 * 任务日志映射
 */
public interface TaskLogMapper extends BaseMapper<TaskLogEntity> {

    /**
     * 任务日志查询
     * @param page 分页
     * @param taskId 主任务id
     * @return 主任务的操作记录
     */
    IPage<TaskLogRepVo> selectTaskLog(@Param("page") Page<TaskLogRepVo> page, @Param("taskId") String taskId);

}
