package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 定时任务日志（物理删除）
 */
@Data
@TableName("sys_job_log")
public class SysJobLogEntity {

    /**
     * 主键ID
     */
    @TableId("id")
    private String id;

    /**
     * 任务名称
     */
    @TableField("job_name")
    private String jobName;

    /**
     * 任务组
     */
    @TableField("job_group")
    private String jobGroup;

    /**
     * 调用目标
     */
    @TableField("invoke_target")
    private String invokeTarget;

    /**
     * 日志信息
     */
    @TableField("job_message")
    private String jobMessage;

    /**
     * 状态：1成功 0失败
     */
    @TableField("status")
    private Integer status;

    /**
     * 异常信息
     */
    @TableField("exception_info")
    private String exceptionInfo;

    /**
     * 开始时间
     */
    @TableField(value = "start_time", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime startTime;

    /**
     * 结束时间
     */
    @TableField(value = "end_time", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime endTime;

    /**
     * 创建时间
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;
}
