package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.model.ChatMessage;

import java.util.List;

/**
 * LLM 客户端接口
 * 定义了文本生成和对话功能
 */
public interface LLMClient {

    /**
     * 生成文本（单轮对话）
     *
     * @param prompt 提示词
     * @return 生成的文本
     */
    String generateText(String prompt);

    /**
     * 多轮对话
     *
     * @param messages 消息列表
     * @return 生成的回复
     */
    String chat(List<ChatMessage> messages);
}
