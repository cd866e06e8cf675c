/*
 * Per-user activity totals; the last login time is kept as a string rather than a date-time.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 用户活跃度
 */
@Data
public class UserActivityVo {

    private String userId;

    private String username;

    private String realName;

    private Long loginCount;

    private Long operationCount;

    private Long taskCount;

    private String lastLoginTime;
}
