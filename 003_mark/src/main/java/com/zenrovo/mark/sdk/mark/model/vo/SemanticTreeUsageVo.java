package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 语义树使用情况视图对象
 *
 */
@Data
public class SemanticTreeUsageVo {

    /**
     * 语义树ID
     */
    private String semanticTreeId;

    /**
     * 语义树名称
     */
    private String semanticTreeName;

    /**
     * 行业类型
     */
    private Integer industry;

    /**
     * 行业名称
     */
    private String industryName;

    /**
     * 模式
     */
    private Integer mode;

    /**
     * 任务使用次数
     */
    private Long taskUsageCount;

    /**
     * 子任务使用次数
     */
    private Long subTaskUsageCount;

    /**
     * 文档使用次数
     */
    private Long fileUsageCount;
}
