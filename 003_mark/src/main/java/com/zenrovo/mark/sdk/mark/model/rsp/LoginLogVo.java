package com.zenrovo.mark.sdk.mark.model.rsp;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 登录日志视图对象
 */
@Data
public class LoginLogVo {

    /** 日志唯一标识 */
    private String id;

    /** 用户名 */
    private String username;

    /** 登录时间 */
    private LocalDateTime loginTime;

    /** 登录状态 */
    private Integer loginStatus;

    /** 登录类型 */
    private String loginType;

    /** IP地址 */
    private String ipAddress;

    /** 浏览器类型 */
    private String browser;

    /** 操作系统 */
    private String os;

    /** 设备类型 */
    private String device;

    /** 登录地点 */
    private String location;

    /** 登录信息 */
    private String loginMessage;

    /** 登出时间 */
    private LocalDateTime logoutTime;

    /** 登出类型 */
    private String logoutType;
}
