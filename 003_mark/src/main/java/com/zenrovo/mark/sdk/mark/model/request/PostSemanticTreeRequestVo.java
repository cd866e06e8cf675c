/*
 * Holds the fields for saving a semantic tree; Lombok's @Data supplies accessors, equals, hashCode
 * and toString, and no field carries a validation constraint.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import lombok.Data;

@Data
public class PostSemanticTreeRequestVo {
    /**
     * 语义树ID
     */
    private String id;
    /**
     * 语义树名称
     */
    private String name;
    /**
     * 内容
     */
    private String content;
    /**
     * 父Id
     */
    private String parentId;
    /**
     * 标签
     */
    private String tags;
    /**
     * 行业
     */
    private Integer industry;
    /**
     * 语义树实例
     */
    private String example;
    /**
     * 保存用户ID
     */
    private String userId;
}
