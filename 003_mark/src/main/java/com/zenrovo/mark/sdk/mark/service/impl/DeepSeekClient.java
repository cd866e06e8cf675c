package com.zenrovo.mark.sdk.mark.service.impl;

import java.util.Map;

/**
 * DeepSeek客户端实现：DeepSeek 使用 OpenAI 兼容的 chat/completions 协议，地址固定
 */
public class DeepSeekClient extends OpenAiClient {

    private static final String BASE_URL = "https://api.deepseek.com/v1";

    public DeepSeekClient(String apiKey, String model, Map<String, Object> params) {
        super(apiKey, BASE_URL, model != null ? model : "deepseek-chat", params);
    }
}
