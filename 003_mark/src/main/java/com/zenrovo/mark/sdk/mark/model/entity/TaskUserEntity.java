/*
 * Maps a task_user row linking a user, a task and a role.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hash use all three fields, so the same user and task with different roles give
 * distinct objects.
 */
@EqualsAndHashCode
@ToString
@Data
@TableName("task_user")
public class TaskUserEntity{

    @TableField("user_id")
    private String userId;

    @TableField("task_id")
    private String taskId;

    @TableField("role")
    private String role;
}
