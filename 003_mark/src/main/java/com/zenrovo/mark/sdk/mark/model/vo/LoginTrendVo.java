package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 登录趋势视图对象
 *
 */
@Data
public class LoginTrendVo {

    /**
     * 日期
     */
    private String date;

    /**
     * 登录次数
     */
    private Long loginCount;

    /**
     * 独立用户数
     */
    private Long uniqueUsers;

    /**
     * 成功登录数
     */
    private Long successCount;

    /**
     * 失败登录数
     */
    private Long failCount;
}
