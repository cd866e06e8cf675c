/*
 * Builds LLMClient instances from model configurations read through AiModelConfigService and keeps
 * one client per configuration id in a concurrent cache. getDefaultClient looks up the backend
 * default and delegates to getClient, which builds a client on first use through createClient.
 * createClient picks a provider-specific builder from the lower-cased provider name and passes the
 * configuration's parameter map along. refreshClient evicts one or all cached clients, so the next
 * lookup rebuilds them from the current configuration. The two static createClient overloads build
 * DeepSeek or Ollama clients straight from arguments, bypassing both the cache and the stored
 * configuration.
 */
package com.zenrovo.mark.sdk.mark.config;

import com.zenrovo.mark.sdk.mark.model.rsp.AiModelConfigVo;
import com.zenrovo.mark.sdk.mark.service.AiModelConfigService;
import com.zenrovo.mark.sdk.mark.service.LLMClient;
import com.zenrovo.mark.sdk.mark.service.impl.ClaudeClient;
import com.zenrovo.mark.sdk.mark.service.impl.DeepSeekClient;
import com.zenrovo.mark.sdk.mark.service.impl.OllamaClient;
import com.zenrovo.mark.sdk.mark.service.impl.OpenAiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * LLM客户端工厂类
 * 根据数据库配置动态创建LLM客户端
 */
@Component
public class LLMClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(LLMClientFactory.class);

    @Autowired
    private AiModelConfigService modelConfigService;

    /**
     * 客户端类型枚举
     */
    public enum ClientType {
        OLLAMA, OPENAI, DEEPSEEK, CLAUDE
    }

    /**
     * LLM客户端缓存
     */
    private final Map<String, LLMClient> clientCache = new ConcurrentHashMap<>();

    /**
     * 获取默认LLM客户端
     */
    public LLMClient getDefaultClient() {
        // A missing default is turned into an exception, so callers get either a usable client or
        // an error, never null.
        AiModelConfigVo defaultConfig = modelConfigService.getDefaultConfigForBackend();
        if (defaultConfig == null) {
            throw new RuntimeException("未找到默认模型配置，请先在系统中配置AI模型");
        }
        // Going through getClient means the default client shares the cache entry keyed by its
        // configuration id.
        return getClient(defaultConfig.getId());
    }

    /**
     * 根据配置ID获取LLM客户端
     */
    public LLMClient getClient(String configId) {
        // computeIfAbsent builds the client at most once per id; if the lambda throws, nothing is
        // stored and the next call tries again. Entries stay until refreshClient removes them, so
        // edits to a stored configuration take effect only after a refresh.
        return clientCache.computeIfAbsent(configId, id -> {
            AiModelConfigVo config = modelConfigService.getConfigByIdForBackend(id);
            if (config == null) {
                throw new RuntimeException("模型配置不存在: " + id);
            }
            return createClient(config);
        });
    }

    /**
     * 根据配置创建LLM客户端
     */
    private LLMClient createClient(AiModelConfigVo config) {
        String provider = config.getProvider();
        // Extra parameters are fetched by configuration id and handed unchanged to whichever
        // client constructor is chosen below.
        Map<String, Object> extraParams = modelConfigService.getParamMap(config.getId());

        logger.info("创建LLM客户端: provider={}, model={}, endpoint={}",
                provider, config.getModelName(), config.getApiEndpoint());

        // Matching is case-insensitive, e.g. "DeepSeek" selects the deepseek branch; a null
        // provider throws NullPointerException here before reaching the default case.
        switch (provider.toLowerCase()) {
            case "ollama":
                return createOllamaClient(config, extraParams);
            case "openai":
                return createOpenAiClient(config, extraParams);
            case "deepseek":
                return createDeepSeekClient(config, extraParams);
            case "claude":
                return createClaudeClient(config, extraParams);
            default:
                throw new IllegalArgumentException("不支持的模型提供商: " + provider);
        }
    }

    private LLMClient createOllamaClient(AiModelConfigVo config, Map<String, Object> extraParams) {
        String endpoint = config.getApiEndpoint();
        if (endpoint == null || endpoint.isEmpty()) {
            // A null or empty endpoint falls back to the local Ollama default port.
            endpoint = "http://localhost:11434";
        }
        // The timeout parameter may be any Number, e.g. 30000 or 30000.0 both give 30000 ms; when
        // the key is absent the timeout is 60000 ms, and the timeout entry also stays in
        // extraParams.
        String modelName = config.getModelName();
        // 从extraParams中获取timeout，如果没有则使用默认值
        int timeout = extraParams.containsKey("timeout") ? ((Number) extraParams.get("timeout")).intValue() : 60000;
        return new OllamaClient(endpoint, modelName, timeout, extraParams);
    }

    private LLMClient createOpenAiClient(AiModelConfigVo config, Map<String, Object> extraParams) {
        String apiKey = config.getApiKey();
        // OpenAI, DeepSeek and Claude all require a non-empty API key; the exception escapes
        // through getClient, so nothing is cached for that id.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new RuntimeException("OpenAI API Key未配置");
        }
        String endpoint = config.getApiEndpoint();
        String modelName = config.getModelName();
        // Unlike the Ollama branch, no fallback is applied to a blank endpoint here.
        return new OpenAiClient(apiKey, endpoint, modelName, extraParams);
    }

    private LLMClient createDeepSeekClient(AiModelConfigVo config, Map<String, Object> extraParams) {
        String apiKey = config.getApiKey();
        if (apiKey == null || apiKey.isEmpty()) {
            throw new RuntimeException("DeepSeek API Key未配置");
        }
        String modelName = config.getModelName();
        // The DeepSeek client receives no endpoint from the configuration, only key, model and
        // parameters.
        return new DeepSeekClient(apiKey, modelName, extraParams);
    }

    private LLMClient createClaudeClient(AiModelConfigVo config, Map<String, Object> extraParams) {
        String apiKey = config.getApiKey();
        if (apiKey == null || apiKey.isEmpty()) {
            throw new RuntimeException("Claude API Key未配置");
        }
        String endpoint = config.getApiEndpoint();
        String modelName = config.getModelName();
        return new ClaudeClient(apiKey, endpoint, modelName, extraParams);
    }

    /**
     * 刷新客户端缓存
     */
    public void refreshClient(String configId) {
        // A null id clears every cached client; otherwise only that id is evicted, and an id not
        // in the cache has no effect.
        if (configId != null) {
            clientCache.remove(configId);
            logger.info("已刷新模型配置缓存: {}", configId);
        } else {
            clientCache.clear();
            logger.info("已清除所有模型配置缓存");
        }
    }

    /**
     * 静态方法：根据客户端类型创建客户端
     */
    public static LLMClient createClient(ClientType type, String apiKey, String model) {
        // Creates a fresh client on every call without caching; only DEEPSEEK is accepted, and any
        // other type throws.
        if (type == ClientType.DEEPSEEK) {
            return new DeepSeekClient(apiKey, model, new HashMap<>());
        }
        throw new IllegalArgumentException("不支持的客户端类型: " + type);
    }

    /**
     * 静态方法：根据客户端类型创建客户端（带基础URL和超时）
     */
    public static LLMClient createClient(ClientType type, String baseUrl, String model, String timeout) {
        if (type == ClientType.OLLAMA) {
            int timeoutMs = 60000;
            // A null, empty or unparsable timeout keeps 60000 ms, e.g. "abc" logs a warning and
            // uses 60000, while "15000" gives 15000.
            if (timeout != null && !timeout.isEmpty()) {
                try {
                    timeoutMs = Integer.parseInt(timeout);
                } catch (NumberFormatException e) {
                    logger.warn("无法解析超时时间: {}, 使用默认值60000", timeout);
                }
            }
            // baseUrl is used exactly as given, without the localhost fallback of the
            // configuration-driven path.
            return new OllamaClient(baseUrl, model, timeoutMs, new HashMap<>());
        }
        throw new IllegalArgumentException("不支持的客户端类型: " + type);
    }

}
