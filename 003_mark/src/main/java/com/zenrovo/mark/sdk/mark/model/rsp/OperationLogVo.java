package com.zenrovo.mark.sdk.mark.model.rsp;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 操作日志视图对象
 */
@Data
public class OperationLogVo {

    /** 日志唯一标识 */
    private String id;

    /** 操作用户名 */
    private String username;

    /** 操作模块 */
    private String module;

    /** 操作类型 */
    private String action;

    /** 请求URL */
    private String requestUrl;

    /** 请求方法 */
    private String requestMethod;

    /** 客户端IP地址 */
    private String ipAddress;

    /** 操作位置 */
    private String location;

    /** 操作状态 */
    private Integer status;

    /** 错误信息 */
    private String errorMsg;

    /** 请求耗时 */
    private Integer costTime;

    /** 创建时间 */
    private LocalDateTime createdAt;
}
