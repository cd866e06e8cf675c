package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.TaskInfo;
import com.zenrovo.mark.sdk.mark.model.entity.TaskEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 任务的映射
 */
public interface TaskMapper extends BaseMapper<TaskEntity> {


    /**
     * 根据用户id查找此用户参与的所有任务
     */
    List<TaskInfo> selectByUserId(@Param("userId") String userId);

}
