/*
 * Maps a row of the task table to a Lombok data object. Column names are spelled out in each
 * annotation, mostly in camelCase, so renaming a field leaves its column unchanged.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * <p>
 * 标注任务表
 * </p>
 */
@Data
@TableName("task")
public class TaskEntity {

    @TableId("taskId")
    private String taskId;

    @TableField("taskName")
    private String taskName;

    @TableField("userId")
    private String userId;

    @TableField("path")
    private String path;

    @TableField("ruleType")
    private String ruleType;

    @TableField("type")
    private String type;

    @TableField("semanticTreeId")
    private String semanticTreeId;

    @TableField("openOcr")
    private String openOcr;

    /**
     * Read and written through LocalDateTimeTypeHandler, and written to JSON as yyyy-MM-dd
     * HH:mm:ss, so fractions of a second are dropped and parsing expects exactly that form.
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    @TableField("taskStatus")
    private String taskStatus;


}
