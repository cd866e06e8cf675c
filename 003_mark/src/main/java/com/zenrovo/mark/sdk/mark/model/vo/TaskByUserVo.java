/*
 * Carries task statistics for one user: id, username and real name, the total task count, a count
 * for each status from not started to cancelled, and a completion rate.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

@Data
public class TaskByUserVo {
    
    /**
     * 用户ID
     */
    private String userId;
    
    /**
     * 用户名
     */
    private String username;
    
    /**
     * 真实姓名
     */
    private String realName;
    
    /**
     * 任务总数
     */
    private Long totalTasks;
    
    /**
     * 未开始任务数
     */
    private Long unStartedTasks;
    
    /**
     * 待处理任务数
     */
    private Long pendingTasks;
    
    /**
     * 处理中任务数
     */
    private Long processingTasks;
    
    /**
     * 已完成任务数
     */
    private Long completedTasks;
    
    /**
     * 失败任务数
     */
    private Long failedTasks;
    
    /**
     * 已取消任务数
     */
    private Long cancelledTasks;
    
    /**
     * 完成率
     */
    private Double completeRate;
}
