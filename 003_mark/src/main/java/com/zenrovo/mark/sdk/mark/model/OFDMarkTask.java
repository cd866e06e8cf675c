/*
 * Mutable data holder for one marking task on a questionnaire file: identifiers, input and output
 * paths, options, status, timing, failure reason and an asynchronous execution handle, with Lombok
 * generating the accessors.
 */
package com.zenrovo.mark.sdk.mark.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Lombok's equals, hashCode and toString cover every field, the future included, while Jackson
 * skips only the future, so a deserialized task has it null.
 */
@Data
public class OFDMarkTask {

    /** 任务id */
    private String taskId;

    /** 子任务id */
    private String subTaskId;

    /**  语义结构树ID  **/
    private String semanticTreeId;

    /**  输入的问卷文件ID  **/
    private String inputFileId;

    /**  输入的问卷文件内容路径  **/
    private String fileInputPath;

    /**  输出的问卷文件路径  **/
    private String fileOutputPath;

    /**  输入的问卷文件名称  **/
    private String fileName;

    /**  问卷实体XML  **/
    private String questionXml;

    /**  忽略特殊内容  **/
    private List<String> excludeContents;

    /** 任务创建时间 **/
    private LocalDateTime createdAt;

    /** 任务完成时间 **/
    private LocalDateTime completedAt;

    /** 任务状态 **/
    private String taskStatus;

    /** 是否开启OCR **/
    private Integer openOcr;

    /** 失败原因 **/
    private String failedReason;

    /** 操作用户id **/
    private String operationUserId;

    /** 当前结果文件ID **/
    private String currentResultFileId;
    
    /** 任务执行结果 **/
    @JsonIgnore
    private CompletableFuture<Void> future;
}
