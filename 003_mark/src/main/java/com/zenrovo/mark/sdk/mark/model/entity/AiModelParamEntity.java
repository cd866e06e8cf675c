/*
 * Maps one row of the ai_model_param table, a single parameter entry tied to a configuration by
 * configId, to a Lombok data object that MyBatis-Plus reads and writes through the column names
 * given in the annotations.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("ai_model_param")
public class AiModelParamEntity {

    @TableId("id")
    private String id;

    @TableField("config_id")
    private String configId;

    @TableField("param_name")
    private String paramName;

    @TableField("param_key")
    private String paramKey;

    @TableField("param_value")
    private String paramValue;

    @TableField("param_type")
    private String paramType;

    @TableField("param_desc")
    private String paramDesc;

    @TableField("is_required")
    private Integer isRequired;

    @TableField("sort_order")
    private Integer sortOrder;

    /**
     * Both timestamps are read and written through LocalDateTimeTypeHandler instead of the default
     * mapping.
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;

    @TableField(value = "updated_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime updatedAt;

    /**
     * MyBatis-Plus turns deletes made through its mappers into updates of this flag, and leaves
     * flagged rows out of the queries it generates.
     */
    @TableLogic
    @TableField("deleted")
    private Integer deleted;
}
