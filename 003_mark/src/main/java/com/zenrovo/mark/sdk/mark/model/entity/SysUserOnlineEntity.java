package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 在线用户
 */
@Data
@TableName("sys_user_online")
public class SysUserOnlineEntity {

    /**
     * 主键ID
     */
    @TableId("id")
    private String id;

    /**
     * 用户ID
     */
    @TableField("user_id")
    private String userId;

    /**
     * 用户名
     */
    @TableField("username")
    private String username;

    /**
     * 访问Token
     */
    @TableField("token")
    private String token;

    /**
     * IP地址
     */
    @TableField("ip_address")
    private String ipAddress;

    /**
     * 登录地点
     */
    @TableField("location")
    private String location;

    /**
     * 浏览器
     */
    @TableField("browser")
    private String browser;

    /**
     * 操作系统
     */
    @TableField("os")
    private String os;

    /**
     * 登录时间
     */
    @TableField(value = "login_time", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime loginTime;

    /**
     * 最后访问时间
     */
    @TableField(value = "last_access_time", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime lastAccessTime;

    /**
     * 过期时间
     */
    @TableField(value = "expire_time", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime expireTime;
}
