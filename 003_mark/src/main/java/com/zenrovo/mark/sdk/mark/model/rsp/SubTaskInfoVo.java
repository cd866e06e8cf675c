/*
 * Carries a sub-task's identifiers, status, input file details and failure reason; Lombok @Data
 * generates getters, setters, equals, hashCode and toString.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

@Data
public class SubTaskInfoVo {
    private String subTaskId;
    private String semanticTreeId;
    private String fileName;
    private Integer openOcr;
    private String failedReason;
    private String taskId;
    private String taskStatus;
    private String inputFileId;
    private String fileSize;
    private String fileInputPath;
    private String currentResultFileId;


}
