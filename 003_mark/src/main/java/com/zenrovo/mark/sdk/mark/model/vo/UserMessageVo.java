/*
 * Joins a user's read state for a message with the message's title, content, type, business link
 * and sender for display.
 */
package com.zenrovo.mark.sdk.mark.model.vo;

import java.time.LocalDateTime;
import lombok.Data;

/**
 * 用户消息
 */
@Data
public class UserMessageVo {

    /**
     * 用户消息ID
     */
    private String id;

    private String messageId;

    private String messageTitle;

    private String messageContent;

    private Integer messageType;

    private String messageTypeDesc;

    private String bizType;

    private String bizId;

    private String senderId;

    private String senderName;

    /**
     * Follows the entity's flag: 0 unread, 1 read.
     */
    private Integer readStatus;

    private LocalDateTime readAt;

    private LocalDateTime createdAt;
}
