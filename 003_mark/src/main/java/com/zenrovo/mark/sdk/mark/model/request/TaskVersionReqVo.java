/*
 * Pairs an OFD document ID with a subtask ID.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import lombok.Data;

@Data
public class TaskVersionReqVo {

    /**
     * OFD文档ID
     */
    private String fileId;

    /**
     * 子任务ID
     */
    private String subTaskId;
}
