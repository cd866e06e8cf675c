package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

import java.util.List;

/**
 * AI 模型配置 VO
 */
@Data
public class AiModelConfigVo {

    /**
     * 主键 ID
     */
    private String id;

    /**
     * 配置名称
     */
    private String configName;

    /**
     * 模型标识
     */
    private String provider;

    /**
     * 模型提供商
     */
    private String providerName;

    /**
     * 实际模型名称
     */
    private String modelName;

    /**
     * API 端点
     */
    private String apiEndpoint;

    /**
     * API Key
     */
    private String apiKey;

    /**
     * 是否为默认模型
     */
    private Integer isDefault;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 排序序号
     */
    private Integer sortOrder;

    /**
     * 备注
     */
    private String remark;

    /**
     * 参数列表
     */
    private List<AiModelParamVo> params;
}
