package com.zenrovo.mark.sdk.mark.common;

/**
 * Reordering constants changes ordinal() and compareTo results.
 */
public enum TaskStatus{
    /**
     * 未开始
     */
    UN_STARTED,
    /**  排队中*/
    PENDING,
    /**  处理中*/
    PROCESSING,
    /**  已完成*/
    COMPLETED,
    /**  失败*/
    FAILED,
    /**  已取消*/
    CANCELLED
}
