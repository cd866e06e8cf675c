package com.zenrovo.mark.sdk.mark.model.rsp;

import lombok.Data;

import java.util.List;

/**
 * AI 模型参数模板 VO
 * 包含参数信息以及前端表单配置
 */
@Data
public class AiModelParamTemplateVo {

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

    // ======== 前端表单配置 ========

    /**
     * 组件类型
     */
    private String inputType;

    /**
     * 占位提示
     */
    private String placeholder;

    /**
     * 最小值
     */
    private Object minValue;

    /**
     * 最大值
     */
    private Object maxValue;

    /**
     * 步长
     */
    private Object step;

    /**
     * 下拉选项
     */
    private List<SelectOption> options;

    /**
     * 校验规则
     */
    private List<ValidationRule> validations;

    /**
     * 下拉选择选项
     */
    @Data
    public static class SelectOption {
        /**
         * 显示名称
         */
        private String label;

        /**
         * 选项值
         */
        private String value;

        /**
         * 描述
         */
        private String desc;
    }

    /**
     * 校验规则
     */
    @Data
    public static class ValidationRule {
        /**
         * 规则类型
         */
        private String type;

        /**
         * 错误提示
         */
        private String message;

        /**
         * 规则参数
         */
        private Object value;
    }
}
