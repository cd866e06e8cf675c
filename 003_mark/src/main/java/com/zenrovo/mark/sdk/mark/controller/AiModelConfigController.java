/*
 * Exposes REST endpoints under /ai/model for managing AI model configurations: listing, viewing,
 * adding, updating, deleting, choosing a default and reading per-provider parameter templates.
 * Reads and writes go to AiModelConfigService, and every write the service reports as successful
 * is followed by a refreshClient call on LLMClientFactory so cached clients pick up the change.
 * Add and update take a loose map body of the form {config, params}, which convertToConfig turns
 * into an entity while params passes through unconverted. Management endpoints carry
 * @RequiresPermission; the enabled, default, provider and template reads do not.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.config.LLMClientFactory;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.entity.AiModelConfigEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.AiModelConfigVo;
import com.zenrovo.mark.sdk.mark.model.rsp.AiModelParamTemplateVo;
import com.zenrovo.mark.sdk.mark.service.AiModelConfigService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI模型配置控制器
 */
@RestController
@RequestMapping("/ai/model")
public class AiModelConfigController {

    @Autowired
    private AiModelConfigService modelConfigService;

    /**
     * Holds the model clients that write endpoints refresh by config id, or with null as the
     * refresh-all endpoint does.
     */
    @Autowired
    private LLMClientFactory llmClientFactory;

    /**
     * 获取所有模型配置（管理员接口）
     */
    @GetMapping("/list")
    @RequiresPermission("ai:model:list")
    public ResultVo<List<AiModelConfigVo>> getAllConfigs() {
        return ResultVo.success(modelConfigService.getAllConfigs());
    }

    /**
     * 获取已启用的模型配置（用户接口）
     */
    @GetMapping("/enabled")
    public ResultVo<List<AiModelConfigVo>> getEnabledConfigs() {
        return ResultVo.success(modelConfigService.getEnabledConfigs());
    }

    /**
     * 获取默认模型配置
     */
    @GetMapping("/default")
    public ResultVo<AiModelConfigVo> getDefaultConfig() {
        return ResultVo.success(modelConfigService.getDefaultConfig());
    }

    /**
     * 根据ID获取模型配置详情
     */
    @GetMapping("/{configId}")
    @RequiresPermission("ai:model:query")
    public ResultVo<AiModelConfigVo> getConfigById(@PathVariable String configId) {
        return ResultVo.success(modelConfigService.getConfigById(configId));
    }

    /**
     * 添加模型配置
     */
    @PostMapping
    @RequiresPermission("ai:model:add")
    public ResultVo<String> addConfig(@RequestBody Map<String, Object> request) {
        // 支持前端统一格式：{config: {...}, params: [...]}
        AiModelConfigEntity config = convertToConfig(request);
        // Unchecked cast: a missing "params" key passes null to the service, and a non-list value
        // throws ClassCastException here.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> params = (List<Map<String, Object>>) request.get("params");

        // The id is read from the entity after the service call, so the refreshed and returned id
        // is whatever the entity holds at that point; a body without config.id gives null unless
        // the service sets one.
        boolean success = modelConfigService.addConfig(config, params);
        if (success) {
            // 刷新客户端缓存
            llmClientFactory.refreshClient(config.getId());
        }
        return success ? ResultVo.success(config.getId()) : ResultVo.fail("添加模型配置失败");
    }

    /**
     * 更新模型配置
     */
    @PutMapping
    @RequiresPermission("ai:model:edit")
    public ResultVo<Void> updateConfig(@RequestBody Map<String, Object> request) {
        // 支持前端统一格式：{config: {...}, params: [...]}
        AiModelConfigEntity config = convertToConfig(request);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> params = (List<Map<String, Object>>) request.get("params");

        // Refreshes with the id from the request body, so a body without config.id refreshes with
        // null.
        boolean success = modelConfigService.updateConfig(config, params);
        if (success) {
            // 刷新客户端缓存
            llmClientFactory.refreshClient(config.getId());
        }
        return success ? ResultVo.success() : ResultVo.fail("更新模型配置失败");
    }

    /**
     * 删除模型配置
     */
    @DeleteMapping("/{configId}")
    @RequiresPermission("ai:model:delete")
    public ResultVo<Void> deleteConfig(@PathVariable String configId) {
        boolean success = modelConfigService.deleteConfig(configId);
        if (success) {
            // 刷新客户端缓存
            llmClientFactory.refreshClient(configId);
        }
        return success ? ResultVo.success() : ResultVo.fail("删除模型配置失败");
    }

    /**
     * 设置默认模型
     */
    @PutMapping("/default/{configId}")
    @RequiresPermission("ai:model:edit")
    public ResultVo<Void> setDefaultConfig(@PathVariable String configId) {
        // Refreshes with null, the same argument refreshAllClients uses, since both the old and
        // the new default change.
        boolean success = modelConfigService.setDefaultConfig(configId);
        if (success) {
            // 刷新默认客户端
            llmClientFactory.refreshClient(null);
        }
        return success ? ResultVo.success() : ResultVo.fail("设置默认模型失败");
    }

    /**
     * 刷新指定模型客户端缓存
     */
    @PostMapping("/refresh/{configId}")
    @RequiresPermission("ai:model:edit")
    public ResultVo<Void> refreshClient(@PathVariable(required = false) String configId) {
        // Spring ranks the literal /refresh/all pattern above this variable one, so a request to
        // /refresh/all reaches refreshAllClients instead of refreshing a config named "all".
        llmClientFactory.refreshClient(configId);
        return ResultVo.success();
    }

    /**
     * 刷新所有模型客户端缓存
     */
    @PostMapping("/refresh/all")
    @RequiresPermission("ai:model:edit")
    public ResultVo<Void> refreshAllClients() {
        llmClientFactory.refreshClient(null);
        return ResultVo.success();
    }

    /**
     * 获取支持的厂商列表
     */
    @GetMapping("/providers")
    public ResultVo<List<Map<String, String>>> getProviders() {
        return ResultVo.success(modelConfigService.getProviders());
    }

    /**
     * 获取厂商默认参数
     */
    @GetMapping("/params/template/{provider}")
    public ResultVo<List<Map<String, Object>>> getDefaultParams(@PathVariable String provider) {
        return ResultVo.success(modelConfigService.getDefaultParams(provider));
    }

    /**
     * 获取厂商参数模板列表（完整信息，用于下拉选择）
     */
    @GetMapping("/params/template/enhanced/{provider}")
    public ResultVo<List<AiModelParamTemplateVo>> getParamTemplate(@PathVariable String provider) {
        return ResultVo.success(modelConfigService.getParamTemplate(provider));
    }

    /**
     * 将请求Map转换为AiModelConfigEntity实体
     */
    private AiModelConfigEntity convertToConfig(Map<String, Object> request) {
        // Fields are copied only from the nested "config" object; if it is absent, the entity is
        // returned with every field unset and none of the defaults below apply.
        AiModelConfigEntity config = new AiModelConfigEntity();

        // 从config对象中获取字段
        @SuppressWarnings("unchecked")
        Map<String, Object> configMap = (Map<String, Object>) request.get("config");
        if (configMap != null) {
            config.setId((String) configMap.get("id"));
            config.setConfigName((String) configMap.get("configName"));
            config.setProvider((String) configMap.get("provider"));
            config.setModelName((String) configMap.get("modelName"));
            config.setApiEndpoint((String) configMap.get("apiEndpoint"));
            config.setApiKey((String) configMap.get("apiKey"));
            // Numeric fields accept any JSON number and truncate it, e.g. isDefault 1.0 becomes 1.
            // A missing key defaults isDefault to 0, status to 1 and sortOrder to 0, while a
            // string value such as "1" throws ClassCastException.
            config.setIsDefault(configMap.get("isDefault") != null ? ((Number) configMap.get("isDefault")).intValue() : 0);
            config.setStatus(configMap.get("status") != null ? ((Number) configMap.get("status")).intValue() : 1);
            config.setSortOrder(configMap.get("sortOrder") != null ? ((Number) configMap.get("sortOrder")).intValue() : 0);
            config.setRemark((String) configMap.get("remark"));
        }

        return config;
    }
}
