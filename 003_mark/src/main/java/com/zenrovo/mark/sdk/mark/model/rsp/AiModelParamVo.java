package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

/**
 * AI 模型参数 VO
 */
@Data
public class AiModelParamVo {

    /**
     * 主键 ID
     */
    private String id;

    /**
     * 所属配置 ID
     */
    private String configId;

    /**
     * 参数名称
     */
    private String paramName;

    /**
     * 参数键名
     */
    private String paramKey;

    /**
     * 参数值
     */
    private String paramValue;

    /**
     * 参数类型
     */
    private String paramType;

    /**
     * 参数说明
     */
    private String paramDesc;

    /**
     * 是否必填
     */
    private Integer isRequired;

    /**
     * 排序序号
     */
    private Integer sortOrder;
}
