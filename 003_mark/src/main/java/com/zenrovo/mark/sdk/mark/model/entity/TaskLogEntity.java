/*
 * Maps a row of the task_log table to a Lombok data object that records an action and its detail
 * text against a task, sub-task and user.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("task_log")
public class TaskLogEntity {

    @TableId("id")
    private String id;

    @TableField("task_id")
    private String taskId;

    @TableField("detail")
    private String detail;

    /**
     * Stored through LocalDateTimeTypeHandler and written to JSON as yyyy-MM-dd HH:mm:ss, which
     * drops fractions of a second.
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    @TableField("user_id")
    private String userId;

    @TableField("action")
    private String action;

    @TableField("sub_task_id")
    private String subTaskId;


}
