/*
 * Maps a row of the tag table to a Lombok data object, with id as the primary key and name and
 * user_id as plain columns.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * <p>
 * 任务关联的tag标签
 * </p>
 */
@Data
@TableName("tag")
public class TagEntity {

    @TableId("id")
    private String id;

    @TableField("name")
    private String name;

    @TableField("user_id")
    private String userId;
}
