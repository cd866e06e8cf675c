/*
 * Carries a mark-task request with its subtasks; @Valid on subTasks makes Bean Validation check
 * each subtask's @NotBlank IDs, rejecting null, empty or whitespace-only values, while a null list
 * is skipped.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MarkTaskRequestVo {
    /**
     * 任务Id
     */
    private String taskId;
    /**
     *任务名称
     */
    private String name;
    /**
     * 子任务
     */
    @Valid
    private List<SubTask> subTasks;
    /**
     * 标注说明
     */
    private List<String> explain;
    /**
     * 补充规则
     */
    private List<String> supplementRule;
    /**
     * 任务创建人ID
     */
    private String userId;

    /**
     * openOcr is 0 after no-arg construction, but the all-args constructor overwrites it with
     * whatever is passed, null included.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SubTask {

        /**
         * 是否开启OCR，默认0
         */
        private Integer openOcr = 0;

        /**
         * 子任务ID
         */
        @NotBlank(message = "子任务ID不能为空")
        private String subTaskId;

        /**
         * SemanticTree ID
         */
        @NotBlank(message = "语义树内容不能为空")
        private String semanticTreeId;
    }
}
