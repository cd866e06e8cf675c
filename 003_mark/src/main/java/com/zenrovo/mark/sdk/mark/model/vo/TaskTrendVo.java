/*
 * One point of a task trend series, keyed by its date bucket and holding task, subtask, completed
 * and failed counts.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 任务趋势
 */
@Data
public class TaskTrendVo {

    /**
     * 日期（按天 yyyy-MM-dd，按周 yyyy-WW，按月 yyyy-MM）
     */
    private String date;

    private Long taskCount;

    private Long subTaskCount;

    private Long completedCount;

    private Long failedCount;
}
