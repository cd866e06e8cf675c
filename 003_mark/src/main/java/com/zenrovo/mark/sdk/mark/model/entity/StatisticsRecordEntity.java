package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * <p>Description: 统计记录表实体</p>
 */
@Data
@TableName("statistics_record")
public class StatisticsRecordEntity {

    /**
     * 主键ID.
     * 数据库字段：id
     */
    @TableId("id")
    private String id;

    /**
     * 统计类型.
     * 数据库字段：stat_type
     */
    @TableField("stat_type")
    private String statType;

    /**
     * 统计主体.
     * 数据库字段：stat_key
     */
    @TableField("stat_key")
    private String statKey;

    /**
     * 统计数值.
     * 数据库字段：stat_value
     */
    @TableField("stat_value")
    private Long statValue;

    /**
     * 统计日期.
     * 数据库字段：stat_date
     */
    @TableField("stat_date")
    private String statDate;

    /**
     * 统计维度.
     * 数据库字段：stat_dimension
     */
    @TableField("stat_dimension")
    private String statDimension;

    /**
     * 创建时间.
     * 数据库字段：created_at
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;
}
