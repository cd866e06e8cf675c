/*
 * Filters and paging for listing operation logs, with paging defaulting to page 1 of 10 rows.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import lombok.Data;

/**
 * 操作日志查询请求
 */
@Data
public class OperationLogQueryRequest {

    private String username;

    private String module;

    private String action;

    private Integer status;

    private String startTime;

    private String endTime;

    private Integer pageNum = 1;

    private Integer pageSize = 10;
}
