/*
 * Contract for managing AI model configurations, stored as AiModelConfigEntity rows through
 * MyBatis-Plus IService, which also supplies the generic persistence methods. Reads return
 * AiModelConfigVo views, with separate front-end and backend variants for lookup by ID and for the
 * default configuration. Add and update take the entity together with a list of parameter maps.
 * The parameters of a stored configuration can then be rebuilt as a single map with getParamMap.
 * Provider lists, default parameter lists and predefined parameter templates per provider support
 * building new configurations.
 */
package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.AiModelConfigEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.AiModelConfigVo;
import com.zenrovo.mark.sdk.mark.model.rsp.AiModelParamTemplateVo;

import java.util.List;
import java.util.Map;

public interface AiModelConfigService extends IService<AiModelConfigEntity> {

    /**
     * 获取所有配置列表
     */
    List<AiModelConfigVo> getAllConfigs();

    /**
     * 获取启用的配置列表
     */
    List<AiModelConfigVo> getEnabledConfigs();

    /**
     * 获取默认配置
     */
    AiModelConfigVo getDefaultConfig();

    /**
     * 根据 ID 获取配置
     */
    AiModelConfigVo getConfigById(String id);
    
    /**
     * 获取配置详情（后台使用）
     */
    AiModelConfigVo getConfigByIdForBackend(String id);

    /**
     * 获取默认配置（后台使用）
     */
    AiModelConfigVo getDefaultConfigForBackend();

    /**
     * 添加配置
     */
    boolean addConfig(AiModelConfigEntity config, List<Map<String, Object>> paramsList);

    /**
     * 更新配置
     */
    boolean updateConfig(AiModelConfigEntity config, List<Map<String, Object>> paramsList);

    /**
     * 删除配置
     */
    boolean deleteConfig(String id);

    /**
     * 设置默认配置
     */
    boolean setDefaultConfig(String id);

    /**
     * 构建配置参数 Map
     */
    Map<String, Object> getParamMap(String configId);

    /**
     * 获取支持的模型提供商列表
     */
    List<Map<String, String>> getProviders();

    /**
     * 获取指定提供商的默认参数模板
     */
    List<Map<String, Object>> getDefaultParams(String provider);

    /**
     * 获取指定提供商的参数模板（预定义参数）
     */
    List<AiModelParamTemplateVo> getParamTemplate(String provider);
}
