/*
 * Holds one snapshot of system-wide totals: users, tasks, subtasks, files and their size, semantic
 * trees, days running and today's operations.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

@Data
public class SystemOverviewVo {
    
    /**
     * 用户总数
     */
    private Long userCount;
    
    /**
     * 任务总数
     */
    private Long taskCount;
    
    /**
     * 子任务总数
     */
    private Long subTaskCount;
    
    /**
     * 文件总数
     */
    private Long fileCount;
    
    /**
     * 文件总大小
     */
    private Long fileTotalSize;
    
    /**
     * 语义树总数
     */
    private Long semanticTreeCount;
    
    /**
     * 系统运行天数
     */
    private Long runDays;
    
    /**
     * 今日操作次数
     */
    private Long todayOperationCount;
}
