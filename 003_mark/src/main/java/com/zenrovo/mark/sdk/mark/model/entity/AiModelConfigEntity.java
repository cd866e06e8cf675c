package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * AI模型配置
 */
@Data
@TableName("ai_model_config")
public class AiModelConfigEntity {

    /**
     * 主键ID
     */
    @TableId("id")
    private String id;

    /**
     * 配置名称
     */
    @TableField("config_name")
    private String configName;

    /**
     * 提供商
     */
    @TableField("provider")
    private String provider;

    /**
     * 模型名称
     */
    @TableField("model_name")
    private String modelName;

    /**
     * 接口地址
     */
    @TableField("api_endpoint")
    private String apiEndpoint;

    /**
     * API Key
     */
    @TableField("api_key")
    private String apiKey;

    /**
     * 是否默认
     */
    @TableField("is_default")
    private Integer isDefault;

    /**
     * 状态
     */
    @TableField("status")
    private Integer status;

    /**
     * 排序
     */
    @TableField("sort_order")
    private Integer sortOrder;

    /**
     * 备注
     */
    @TableField("remark")
    private String remark;

    /**
     * 创建时间
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;

    /**
     * 更新时间
     */
    @TableField(value = "updated_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime updatedAt;

    /**
     * 逻辑删除标记
     */
    @TableField("deleted")
    @TableLogic
    private Integer deleted;
}
