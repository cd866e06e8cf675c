/*
 * Maps one row of the sys_message table to a MyBatis-Plus entity. Lombok generates accessors,
 * equals, hashCode and toString from the fields below. Each field is bound to its column by the
 * name in its annotation. created_at is converted through LocalDateTimeTypeHandler, and deleted
 * drives logical deletion.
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
@TableName("sys_message")
public class SysMessageEntity {
    @TableId("id")
    private String id;
    @TableField("message_type")
    private Integer messageType;
    @TableField("message_title")
    private String messageTitle;
    @TableField("message_content")
    private String messageContent;
    @TableField("biz_type")
    private String bizType;
    @TableField("biz_id")
    private String bizId;
    @TableField("sender_id")
    private String senderId;
    @TableField("sender_name")
    private String senderName;
    @TableField("status")
    private Integer status;
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;
    @TableField("deleted")
    @TableLogic
    private Integer deleted;

}
