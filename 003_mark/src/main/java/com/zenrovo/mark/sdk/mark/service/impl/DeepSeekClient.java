/*
 * Sets up the inherited OpenAI-style client with DeepSeek's address and a default model.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import java.util.Map;

/**
 * DeepSeek客户端实现：DeepSeek 使用 OpenAI 兼容的 chat/completions 协议，地址取自系统属性 deepseek.base-url，默认为公网地址
 */
public class DeepSeekClient extends OpenAiClient {

    private static final String BASE_URL = "https://api.deepseek.com/v1";

    public DeepSeekClient(String apiKey, String model, Map<String, Object> params) {
        // The property is read once per construction, and a null model becomes deepseek-chat.
        super(apiKey, System.getProperty("deepseek.base-url", BASE_URL), model != null ? model : "deepseek-chat", params);
    }
}
