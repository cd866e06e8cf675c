/*
 * Carries task statistics for one semantic tree: its id, name, industry index and industry name,
 * task and subtask totals, a count for each task status from not started to cancelled, and a
 * completion rate.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

@Data
public class TaskBySemanticTreeVo {
    
    /**
     * 语义树ID
     */
    private String semanticTreeId;
    
    /**
     * 语义树名称
     */
    private String semanticTreeName;
    
    /**
     * 行业索引
     */
    private Integer industry;
    
    /**
     * 行业名称
     */
    private String industryName;
    
    /**
     * 任务总数
     */
    private Long taskCount;
    
    /**
     * 子任务总数
     */
    private Long subTaskCount;
    
    /**
     * 未开始任务数
     */
    private Long unStartedCount;
    
    /**
     * 待处理任务数
     */
    private Long pendingCount;
    
    /**
     * 处理中任务数
     */
    private Long processingCount;
    
    /**
     * 已完成任务数
     */
    private Long completedCount;
    
    /**
     * 失败任务数
     */
    private Long failedCount;
    
    /**
     * 已取消任务数
     */
    private Long cancelledCount;
    
    /**
     * 完成率
     */
    private Double completeRate;
}
