/*
 * Unread message counts, overall and for each message category.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 未读消息数量
 */
@Data
public class UnreadCountVo {

    private Integer total;

    private Integer taskSuccess;

    private Integer taskFailed;

    private Integer taskSubmit;

    private Integer system;
}
