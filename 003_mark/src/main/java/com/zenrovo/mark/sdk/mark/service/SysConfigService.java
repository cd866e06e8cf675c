package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysConfigEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.PublicConfigVo;

/**
 * 系统配置服务接口
 */
public interface SysConfigService extends IService<SysConfigEntity> {
    
    /**
     * 根据配置键获取配置值
     * 
     * @param configKey 配置键
     * @return 配置值
     */
    String getConfigValue(String configKey);
    
    /**
     * 根据配置键获取配置值，不存在时返回默认值
     * 
     * @param configKey 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    String getConfigValue(String configKey, String defaultValue);
    
    /**
     * 根据配置键获取配置值（Long类型）
     * 
     * @param configKey 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    Long getConfigValueAsLong(String configKey, Long defaultValue);
    
    /**
     * 根据配置键获取配置值（Boolean类型）
     * 
     * @param configKey 配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    Boolean getConfigValueAsBoolean(String configKey, Boolean defaultValue);
    
    /**
     * 设置配置值
     * 
     * @param configKey 配置键
     * @param configValue 配置值
     */
    void setConfigValue(String configKey, String configValue);
    
    /**
     * 刷新配置缓存
     */
    void refreshCache();
    
    /**
     * 获取公共配置
     * 
     * @return 公共配置信息
     */
    PublicConfigVo getPublicConfig();
}
