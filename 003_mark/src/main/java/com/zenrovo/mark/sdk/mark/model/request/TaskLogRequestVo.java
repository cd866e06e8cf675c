/*
 * Queries by task ID with paging; pageNum starts at 0, pageSize stays null until set, and equality
 * ignores inherited fields.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import com.zenrovo.mark.sdk.mark.model.BaseQueryModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class TaskLogRequestVo extends BaseQueryModel {
    /**
     * 任务ID
     */
    private String taskId;
    /**
     * 页码默认0
     */
    private Integer pageNum = 0;
    /**
     * 每页条数
     */
    private Integer pageSize;
}
