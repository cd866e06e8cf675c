package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 语义树行业分布视图对象
 *
 */
@Data
public class SemanticTreeIndustryVo {

    /**
     * 行业类型
     */
    private Integer industry;

    /**
     * 行业名称
     */
    private String industryName;

    /**
     * 语义树数量
     */
    private Long treeCount;

    /**
     * 根节点数量
     */
    private Long rootCount;

    /**
     * 占比
     */
    private Double percentage;
}
