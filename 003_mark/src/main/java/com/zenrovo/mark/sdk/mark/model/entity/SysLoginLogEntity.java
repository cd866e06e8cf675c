/*
 * Maps one row of the sys_login_log table to a MyBatis-Plus entity, and Lombok generates its
 * accessors. Every column name is set explicitly through @TableId or @TableField. The two time
 * columns, login_time and logout_time, go through LocalDateTimeTypeHandler to convert between the
 * column and LocalDateTime. The other fields use MyBatis-Plus's default type mapping.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("sys_login_log")
public class SysLoginLogEntity {

    /**
     * 主键ID
     */
    @TableId(value = "id")
    private String id;

    /**
     * 用户ID
     */
    @TableField(value = "user_id")
    private String userId;

    /**
     * 用户名
     */
    @TableField(value = "username")
    private String username;

    /**
     * 登录时间
     */
    @TableField(value = "login_time",typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime loginTime;

    /**
     * 登录状态
     */
    @TableField(value = "login_status")
    private Integer loginStatus;

    /**
     * 登录方式
     */
    @TableField(value = "login_type")
    private String loginType;

    /**
     * IP地址
     */
    @TableField(value = "ip_address")
    private String ipAddress;

    /**
     * 浏览器信息
     */
    @TableField(value = "browser")
    private String browser;

    /**
     * 操作系统
     */
    @TableField(value = "os")
    private String os;

    /**
     * 设备类型
     */
    @TableField(value = "device")
    private String device;

    /**
     * 登录地点
     */
    @TableField(value = "location")
    private String location;

    /**
     * 登录备注
     */
    @TableField(value = "login_message")
    private String loginMessage;

    /**
     * 会话令牌
     */
    @TableField(value = "token")
    private String token;

    /**
     * 登出时间
     */
    @TableField(value = "logout_time",typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime logoutTime;

    /**
     * 登出方式
     */
    @TableField(value = "logout_type")
    private String logoutType;

}
