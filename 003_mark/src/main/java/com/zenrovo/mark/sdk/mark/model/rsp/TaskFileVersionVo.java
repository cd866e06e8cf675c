/*
 * Carries a task file version record, with every field, including createdAt, held as a String.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

@Data
public class TaskFileVersionVo {
    private String taskId;
    private String subTaskId;
    private String userId;
    private String username;
    private String versionNumber;
    private String createdAt;
    private String fileId;
}
