/*
 * Maps a row of the task_file_verison table, which ties a task, sub-task and file to a version
 * number and user, onto a Lombok data object.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * <p>
 * 任务版本记录表
 * </p>
 */
@Data
@TableName("task_file_verison")
public class TaskFileVersion{

    @TableField("task_id")
    private String taskId;

    @TableField("sub_task_id")
    private String subTaskId;

    @TableField("file_id")
    private String fileId;

    @TableField("version_number")
    private Integer versionNumber;

    /**
     * Converted by LocalDateTimeTypeHandler, and no JsonFormat pattern is set, so JSON uses the
     * mapper's default form.
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;

    @TableField("user_id")
    private String userId;
}
