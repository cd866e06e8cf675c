package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SubTaskEntity;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 子任务 Mapper 接口
 */
public interface SubTaskMapper extends BaseMapper<SubTaskEntity> {

    /**
     * 按子任务状态查找子任务
     */
    List<SubTaskEntity> selectByStatus(@Param("status") String status);

    /**
     * 按创建时间查找子任务
     */
    List<SubTaskEntity> selectByCreateTime(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * 按任务ID查找所有关联的子任务
     */
    List<SubTaskEntity> selectByTaskId(@Param("taskId") String taskId);
}
