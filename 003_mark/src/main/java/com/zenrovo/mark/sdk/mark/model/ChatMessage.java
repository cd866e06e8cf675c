/*
 * One chat turn made of a role and its text; Lombok generates both constructors.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对话消息：role 为 system、user 或 assistant
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChatMessage {

    private String role;

    private String content;
}
