package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.TaskFileVersion;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskFileVersionVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 子任务文件版本映射
 */
public interface TaskFileVersionMapper extends BaseMapper<TaskFileVersion> {

    /**
     * 获取子任务的历史版本
     * @param subTaskId 子任务id
     * @return 子任务历史版本列表
     */
    List<TaskFileVersionVo> getSubTaskHistoryVersion(@Param("subTaskId") String subTaskId);

}
