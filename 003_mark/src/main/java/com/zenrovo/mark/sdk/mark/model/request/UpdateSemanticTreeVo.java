/*
 * Holds a semantic-tree update request; Bean Validation requires non-blank subTaskId and
 * semanticTreeId and a non-empty content list, while annotations stay optional.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import com.zenrovo.mark.sdk.mark.model.Annotation;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class UpdateSemanticTreeVo {

    /**
     * 子任务ID
     */
    @NotBlank(message = "子任务ID不能为空")
    private String subTaskId;

    /**
     * 语义树内容
     */
    @NotEmpty(message = "语义树内容不能为空")
    private List<String> content;

    /**
     * 语义树ID
     */
    @NotBlank(message = "语义树ID不能为空")
    private String semanticTreeId;

    /**
     * 标注内容
     */
    private List<Annotation> annotations;

    /**
     * docIndex and docVersion carry no constraint, so either may arrive null.
     */
    private Integer docIndex;

    private Integer docVersion;
}
