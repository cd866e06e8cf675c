package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * <p>Description: 子任务表</p>
 */
@Data
@TableName("sub_task")
public class SubTaskEntity {

    /**
     * 子任务ID，主键.
     * 数据库字段：subTaskId
     */
    @TableId("subTaskId")
    private String subTaskId;

    /**
     * 关联主任务表的 taskid.
     * 数据库字段：taskId
     */
    @TableField("taskId")
    private String taskId;

    /**
     * 文件名.
     * 数据库字段：fileName
     */
    @TableField("fileName")
    private String fileName;

    /**
     * 文件上传存储编号.
     * 数据库字段：inputFileId
     */
    @TableField("inputFileId")
    private String inputFileId;

    /**
     * 当前任务的结果文件编号.
     * 数据库字段：currentResultFileId
     */
    @TableField("currentResultFileId")
    private String currentResultFileId;

    /**
     * 语义树标识.
     * 数据库字段：semanticTreeId
     */
    @TableField("semanticTreeId")
    private String semanticTreeId;

    /**
     * 文件输出路径.
     * 数据库字段：fileOutputPath
     */
    @TableField("fileOutputPath")
    private String fileOutputPath;

    /**
     * 文件大小（字符串存储）.
     * 数据库字段：fileSize
     */
    @TableField("fileSize")
    private String fileSize;

    /**
     * 是否启用 OCR.
     * 数据库字段：openOcr
     */
    @TableField("openOcr")
    private Integer openOcr;

    /**
     * 创建时间.
     * 数据库字段：createdAt
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @TableField(value = "createdAt", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;

    /**
     * 完成时间.
     * 数据库字段：completedAt
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @TableField(value = "completedAt", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime completedAt;

    /**
     * 任务状态.
     * 数据库字段：taskStatus
     */
    @TableField("taskStatus")
    private String taskStatus;

    /**
     * 失败原因.
     * 数据库字段：failedReason
     */
    @TableField("failedReason")
    private String failedReason;

    /**
     * 最后修改人ID.
     * 数据库字段：lastModifiedUserId
     */
    @TableField("lastModifiedUserId")
    private String lastModifiedUserId;
}
