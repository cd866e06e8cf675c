/*
 * Reads system configuration values from the database through an in-memory cache keyed by config
 * key, and builds the public configuration from them. Only enabled rows (status 1) are read into
 * the cache. A key with no enabled, non-blank value is cached as an empty string, so later reads
 * return the caller's default without another query. Entries stay until refreshCache clears and
 * preloads the cache or setConfigValue overwrites one key. The typed getters parse the string
 * value and fall back to their default on blank or unparsable input.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysConfigMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysConfigEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.PublicConfigVo;
import com.zenrovo.mark.sdk.mark.service.SysConfigService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * 系统配置服务实现类
 */
@Service
public class SysConfigServiceImpl extends ServiceImpl<SysConfigMapper, SysConfigEntity> implements SysConfigService {

    /**
     * 配置缓存
     */
    private final Map<String, String> configCache = new ConcurrentHashMap<>();

    /**
     * 系统名称配置键
     */
    private static final String KEY_SYSTEM_NAME = "sys.system.name";

    /**
     * 系统版本配置键
     */
    private static final String KEY_SYSTEM_VERSION = "sys.system.version";

    /**
     * 上传文件最大限制配置键
     */
    private static final String KEY_UPLOAD_MAX_SIZE = "sys.upload.maxSize";

    /**
     * Token过期时间配置键
     */
    private static final String KEY_TOKEN_EXPIRE = "sys.token.expire";

    /**
     * 验证码开关配置键
     */
    private static final String KEY_CAPTCHA_ENABLED = "sys.captcha.enabled";

    @Override
    public String getConfigValue(String configKey) {
        return getConfigValue(configKey, null);
    }

    @Override
    public String getConfigValue(String configKey, String defaultValue) {
        // 先从缓存获取
        if (configCache.containsKey(configKey)) {
            String value = configCache.get(configKey);
            // A cached empty string marks a known miss and resolves to the default given on this
            // call, which can differ from the one given when the miss was cached.
            return StrUtil.isNotBlank(value) ? value : defaultValue;
        }

        // 从数据库查询
        LambdaQueryWrapper<SysConfigEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(SysConfigEntity::getConfigKey, configKey)
                .eq(SysConfigEntity::getStatus, 1);

        SysConfigEntity config = getOne(queryWrapper);
        if (config != null && StrUtil.isNotBlank(config.getConfigValue())) {
            configCache.put(configKey, config.getConfigValue());
            return config.getConfigValue();
        }

        // 缓存空结果，避免重复查询
        configCache.put(configKey, "");
        return defaultValue;
    }

    @Override
    public Long getConfigValueAsLong(String configKey, Long defaultValue) {
        // Reads with no default so a missing value shows up here as blank; e.g. "abc" or " 10"
        // fail parsing and return the default.
        String value = getConfigValue(configKey);
        if (StrUtil.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public Boolean getConfigValueAsBoolean(String configKey, Boolean defaultValue) {
        String value = getConfigValue(configKey);
        if (StrUtil.isBlank(value)) {
            return defaultValue;
        }
        // Any other non-blank text, such as "yes" or "0", yields false rather than the default.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    @Override
    public void setConfigValue(String configKey, String configValue) {
        LambdaQueryWrapper<SysConfigEntity> queryWrapper = new LambdaQueryWrapper<>();
        // Matches the key whatever its status and updates only existing rows, so an unknown key is
        // ignored. Only an enabled row's value is cached, as database reads see only those.
        queryWrapper.eq(SysConfigEntity::getConfigKey, configKey);

        SysConfigEntity config = getOne(queryWrapper);
        if (config != null) {
            config.setConfigValue(configValue);
            updateById(config);
            // 更新缓存
            if (Objects.equals(config.getStatus(), 1)) {
                // A null value is cached as empty, so later reads return the caller's default.
                configCache.put(configKey, StrUtil.nullToEmpty(configValue));
            }
        }
    }

    @Override
    public void refreshCache() {
        // Clearing first also drops cached misses; keys not preloaded below are queried again on
        // their next read.
        configCache.clear();

        // 预加载所有启用的配置
        LambdaQueryWrapper<SysConfigEntity> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(SysConfigEntity::getStatus, 1);

        List<SysConfigEntity> configs = list(queryWrapper);
        for (SysConfigEntity config : configs) {
            if (StrUtil.isNotBlank(config.getConfigKey()) && StrUtil.isNotBlank(config.getConfigValue())) {
                configCache.put(config.getConfigKey(), config.getConfigValue());
            }
        }
    }

    @Override
    public PublicConfigVo getPublicConfig() {
        PublicConfigVo publicConfig = new PublicConfigVo();
        // Each key falls back to its literal default when it is absent, disabled or blank; these
        // reads fill the cache as a side effect.
        publicConfig.setSystemName(getConfigValue(KEY_SYSTEM_NAME, "病案文书AI语义标注系统"));
        publicConfig.setSystemVersion(getConfigValue(KEY_SYSTEM_VERSION, "1.0.0"));
        publicConfig.setUploadMaxSize(getConfigValueAsLong(KEY_UPLOAD_MAX_SIZE, 50L));
        publicConfig.setTokenExpire(getConfigValueAsLong(KEY_TOKEN_EXPIRE, 86400L));
        publicConfig.setCaptchaEnabled(getConfigValueAsBoolean(KEY_CAPTCHA_ENABLED, false));
        return publicConfig;
    }
}
