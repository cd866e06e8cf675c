/*
 * Response data for one annotation log entry, tying a task, subtask and file to the acting user,
 * the action, its detail and time.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

@Data
public class TaskLogRepVo {

    /**
     * 标注日志id
     */
    private String id;

    /**
     * 标注任务id
     */
    private String taskId;


    /**
     * 子任务id
     */
    private String subTaskId;

    /**
     * 文件名
     */
    private String fileName;


    /**
     * 操作用户id
     */
    private String userId;

    /**
     * 标注操作
     */
    private String action;

    /**
     * 用户名
     */
    private String username;

    /**
     * 标注详情
     */
    private String detail;

    /**
     * 操作时间
     */
    private String createdAt;
}
