/*
 * Filters and paging for listing login logs; paging defaults to the first page of 10 rows when the
 * client omits it.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import lombok.Data;

/**
 * 登录日志查询请求
 */
@Data
public class LoginLogQueryRequest {

    private String username;

    private Integer loginStatus;

    private String startTime;

    private String endTime;

    private Integer pageNum = 1;

    private Integer pageSize = 10;
}
