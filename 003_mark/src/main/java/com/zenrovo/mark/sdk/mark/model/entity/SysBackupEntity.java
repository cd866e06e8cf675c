package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * <p>Description: 备份相关实体类</p>
 */
@Data
@TableName("sys_backup")
public class SysBackupEntity {
    /**
     * 备份记录ID.
     * 数据库字段：id
     */
    @TableId("id")
    private String id;

    /**
     * 备份名称.
     * 数据库字段：backup_name
     */
    @TableField("backup_name")
    private String backupName;

    /**
     * 备份类型.
     * 数据库字段：backup_type
     */
    @TableField("backup_type")
    private Integer backupType;

    /**
     * 备份文件存储路径.
     * 数据库字段：backup_path
     */
    @TableField("backup_path")
    private String backupPath;

    /**
     * 备份文件大小.
     * 数据库字段：backup_size
     */
    @TableField("backup_size")
    private Integer backupSize;

    /**
     * 备份状态.
     * 数据库字段：backup_status
     */
    @TableField("backup_status")
    private Integer backupStatus;

    /**
     * 备份信息.
     * 数据库字段：backup_message
     */
    @TableField("backup_message")
    private String backupMessage;

    /**
     * 操作人ID.
     * 数据库字段：created_by
     */
    @TableField("created_by")
    private String createdBy;

    /**
     * 创建时间.
     * 数据库字段：created_at
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;
}
