/*
 * Maps one row of the semantic_tree table to a Lombok data object for MyBatis-Plus; each row can
 * point to a parent row through parentId and carries a user, content, tags, example text and two
 * integer codes. Column names are written in camelCase in the annotations, so they are used
 * exactly as given rather than converted to underscore form.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * Lombok generates accessors, equals, hashCode and toString from every field.
 */
@Data
@TableName("semantic_tree")
public class SemanticTreeEntity {
    /** 主键ID */
    @TableId("id")
    private String id;

    /** 用户ID */
    @TableField("userId")
    private String userId;

    /** 名称 */
    @TableField("name")
    private String name;

    /** 父节点ID */
    @TableField("parentId")
    private String parentId;

    /** 模式 */
    @TableField("mode")
    private Integer mode;

    /** 内容 */
    @TableField("content")
    private String content;

    /** 标签 */
    @TableField("tags")
    private String tags;

    /** 行业 */
    @TableField("industry")
    private Integer industry;

    /** 示例 */
    @TableField("example")
    private String example;

    /** 创建时间 */
    @TableField(value = "createdAt", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;

    /** 更新时间 */
    @TableField(value = "updatedAt", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime updatedAt;

}
