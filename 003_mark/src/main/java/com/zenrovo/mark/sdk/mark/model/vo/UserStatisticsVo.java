/*
 * Aggregate user counts by status and by activity window, plus the average number of tasks and
 * files per user.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 用户统计
 */
@Data
public class UserStatisticsVo {

    private Long totalCount;

    private Long activeCount;

    private Long disabledCount;

    private Long todayLoginCount;

    private Long weekActiveCount;

    private Long monthActiveCount;

    private Double avgTaskCount;

    private Double avgFileCount;
}
