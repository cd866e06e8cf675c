/*
 * Counts of tasks by status, together with a success rate.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 任务统计
 */
@Data
public class TaskStatisticsVo {

    private Long totalCount;

    private Long unStartedCount;

    private Long pendingCount;

    private Long processingCount;

    private Long completedCount;

    private Long failedCount;

    private Long cancelledCount;

    private Double successRate;
}
