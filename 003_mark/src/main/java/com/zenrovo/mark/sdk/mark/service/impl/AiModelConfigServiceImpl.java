/*
 * Manages stored large-model configurations and their parameter rows, and serves built-in provider
 * lists, default parameter lists and form templates held in static maps. Config rows are read and
 * written through the MyBatis-Plus base service, and parameter rows through paramMapper.
 * convertToVo joins the two into a view object and masks the API key unless a backend variant asks
 * for the raw one. Writes run in transactions: marking a config as default first clears the flag
 * on every other row, and updating a config deletes and reinserts all of its parameters. Parameter
 * values are stored as strings with a type tag, and getParamMap converts them back to numbers or
 * booleans.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.AiModelConfigMapper;
import com.zenrovo.mark.sdk.mark.mapper.AiModelParamMapper;
import com.zenrovo.mark.sdk.mark.model.entity.AiModelConfigEntity;
import com.zenrovo.mark.sdk.mark.model.entity.AiModelParamEntity;
import com.zenrovo.mark.sdk.mark.model.rsp.AiModelConfigVo;
import com.zenrovo.mark.sdk.mark.model.rsp.AiModelParamTemplateVo;
import com.zenrovo.mark.sdk.mark.model.rsp.AiModelParamVo;
import com.zenrovo.mark.sdk.mark.service.AiModelConfigService;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Spring service bean whose base class ServiceImpl supplies list, getOne, getById, save,
 * updateById, update and removeById for config rows; the methods below call these as this.list,
 * this.getOne and so on.
 */
@Service
public class AiModelConfigServiceImpl extends ServiceImpl<AiModelConfigMapper, AiModelConfigEntity>
        implements AiModelConfigService {

    @Autowired
    private AiModelConfigMapper configMapper;

    /**
     * Handles the parameter table, whose rows point to their config through configId; every read
     * and write of parameters in this class goes through this mapper rather than the base service.
     */
    @Autowired
    private AiModelParamMapper paramMapper;

    // 大模型提供商配置
    private static final Map<String, Map<String, String>> PROVIDER_CONFIG = new LinkedHashMap<>();

    // 默认参数配置
    private static final Map<String, List<Map<String, Object>>> DEFAULT_PARAMS = new LinkedHashMap<>();

    // 参数模板配置（用于动态表单）
    private static final Map<String, List<AiModelParamTemplateVo>> PARAM_TEMPLATES = new LinkedHashMap<>();

    static {
        // 提供商配置
        PROVIDER_CONFIG.put("ollama", createMap("name", "Ollama", "desc", "本地部署的开源模型"));
        // The LinkedHashMap keeps insertion order, so getProviders returns ollama, openai,
        // deepseek, claude in that order. The same four codes are the keys of DEFAULT_PARAMS and
        // PARAM_TEMPLATES, so a code taken from getProviders also finds its defaults and its
        // template.
        PROVIDER_CONFIG.put("openai", createMap("name", "OpenAI", "desc", "GPT系列模型"));
        PROVIDER_CONFIG.put("deepseek", createMap("name", "DeepSeek", "desc", "DeepSeek系列模型"));
        PROVIDER_CONFIG.put("claude", createMap("name", "Claude", "desc", "Anthropic的Claude模型"));

        // Ollama 默认参数
        DEFAULT_PARAMS.put("ollama", Arrays.asList(
                createParamMap("paramName", "温度", "paramKey", "temperature", "paramValue", "0.7", "paramType", "float", "paramDesc", "控制输出随机性，值越大输出越随机（0-2）", "isRequired", 0, "sortOrder", 1),
                createParamMap("paramName", "最大Token数", "paramKey", "num_predict", "paramValue", "2048", "paramType", "integer", "paramDesc", "生成的最大token数量", "isRequired", 0, "sortOrder", 2),
                createParamMap("paramName", "Top P", "paramKey", "top_p", "paramValue", "0.9", "paramType", "float", "paramDesc", "核采样参数，控制输出多样性（0-1）", "isRequired", 0, "sortOrder", 3),
                createParamMap("paramName", "Top K", "paramKey", "top_k", "paramValue", "40", "paramType", "integer", "paramDesc", "Top-K采样参数", "isRequired", 0, "sortOrder", 4),
                createParamMap("paramName", "重复惩罚", "paramKey", "repeat_penalty", "paramValue", "1.1", "paramType", "float", "paramDesc", "重复惩罚系数，防止重复输出", "isRequired", 0, "sortOrder", 5),
                createParamMap("paramName", "上下文窗口", "paramKey", "num_ctx", "paramValue", "4096", "paramType", "integer", "paramDesc", "上下文窗口大小", "isRequired", 0, "sortOrder", 6),
                createParamMap("paramName", "随机种子", "paramKey", "seed", "paramValue", "", "paramType", "integer", "paramDesc", "随机种子，设置后输出可复现", "isRequired", 0, "sortOrder", 7)
        ));

        // OpenAI 默认参数
        DEFAULT_PARAMS.put("openai", Arrays.asList(
                createParamMap("paramName", "温度", "paramKey", "temperature", "paramValue", "0.7", "paramType", "float", "paramDesc", "控制输出随机性（0-2）", "isRequired", 0, "sortOrder", 1),
                createParamMap("paramName", "最大Token数", "paramKey", "max_tokens", "paramValue", "2048", "paramType", "integer", "paramDesc", "生成的最大token数量", "isRequired", 0, "sortOrder", 2),
                createParamMap("paramName", "Top P", "paramKey", "top_p", "paramValue", "1.0", "paramType", "float", "paramDesc", "核采样参数（0-1）", "isRequired", 0, "sortOrder", 3),
                createParamMap("paramName", "频率惩罚", "paramKey", "frequency_penalty", "paramValue", "0", "paramType", "float", "paramDesc", "频率惩罚（-2到2）", "isRequired", 0, "sortOrder", 4),
                createParamMap("paramName", "存在惩罚", "paramKey", "presence_penalty", "paramValue", "0", "paramType", "float", "paramDesc", "存在惩罚（-2到2）", "isRequired", 0, "sortOrder", 5)
        ));

        // DeepSeek 默认参数
        DEFAULT_PARAMS.put("deepseek", Arrays.asList(
                createParamMap("paramName", "温度", "paramKey", "temperature", "paramValue", "0.7", "paramType", "float", "paramDesc", "控制输出随机性（0-2）", "isRequired", 0, "sortOrder", 1),
                createParamMap("paramName", "最大Token数", "paramKey", "max_tokens", "paramValue", "2048", "paramType", "integer", "paramDesc", "生成的最大token数量", "isRequired", 0, "sortOrder", 2),
                createParamMap("paramName", "Top P", "paramKey", "top_p", "paramValue", "1.0", "paramType", "float", "paramDesc", "核采样参数（0-1）", "isRequired", 0, "sortOrder", 3),
                createParamMap("paramName", "频率惩罚", "paramKey", "frequency_penalty", "paramValue", "0", "paramType", "float", "paramDesc", "频率惩罚（-2到2）", "isRequired", 0, "sortOrder", 4),
                createParamMap("paramName", "存在惩罚", "paramKey", "presence_penalty", "paramValue", "0", "paramType", "float", "paramDesc", "存在惩罚（-2到2）", "isRequired", 0, "sortOrder", 5)
        ));

        // Claude 默认参数（max_tokens 为必填）
        DEFAULT_PARAMS.put("claude", Arrays.asList(
                createParamMap("paramName", "最大Token数", "paramKey", "max_tokens", "paramValue", "2048", "paramType", "integer", "paramDesc", "生成的最大token数量", "isRequired", 1, "sortOrder", 1),
                createParamMap("paramName", "温度", "paramKey", "temperature", "paramValue", "0.7", "paramType", "float", "paramDesc", "控制输出随机性（0-1）", "isRequired", 0, "sortOrder", 2),
                createParamMap("paramName", "Top P", "paramKey", "top_p", "paramValue", "1.0", "paramType", "float", "paramDesc", "核采样参数（0-1）", "isRequired", 0, "sortOrder", 3),
                createParamMap("paramName", "Top K", "paramKey", "top_k", "paramValue", "250", "paramType", "integer", "paramDesc", "Top-K采样参数", "isRequired", 0, "sortOrder", 4)
        ));

        // ===== 参数模板配置（用于动态表单渲染）=====

        // Ollama 参数模板
        PARAM_TEMPLATES.put("ollama", Arrays.asList(
                createTemplate("温度", "temperature", "0.7", "float", "控制输出随机性，值越大输出越随机",
                        0, 1, "slider", "请输入温度值", 0.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为2", 2)
                        )),
                createTemplate("最大Token数", "num_predict", "2048", "integer", "生成的最大token数量",
                        0, 2, "number", "请输入最大Token数", 1, 32768, 1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为1", 1),
                                createValidation("max", "最大值为32768", 32768)
                        )),
                createTemplate("Top P", "top_p", "0.9", "float", "核采样参数，控制输出多样性",
                        0, 3, "slider", "请输入Top P值", 0.0, 1.0, 0.05, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为1", 1)
                        )),
                createTemplate("Top K", "top_k", "40", "integer", "Top-K采样参数",
                        0, 4, "number", "请输入Top K值", 1, 1000, 1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为1", 1),
                                createValidation("max", "最大值为1000", 1000)
                        )),
                createTemplate("重复惩罚", "repeat_penalty", "1.1", "float", "重复惩罚系数，防止重复输出",
                        0, 5, "slider", "请输入重复惩罚值", 0.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为2", 2)
                        )),
                createTemplate("上下文窗口", "num_ctx", "4096", "integer", "上下文窗口大小",
                        0, 6, "select", "请选择上下文窗口大小", null, null, null,
                        Arrays.asList(
                                createOption("2048", "2048", "较小窗口"),
                                createOption("4096", "4096", "标准窗口"),
                                createOption("8192", "8192", "大窗口"),
                                createOption("16384", "16384", "超大窗口"),
                                createOption("32768", "32768", "最大窗口")
                        ), null),
                createTemplate("随机种子", "seed", "", "integer", "随机种子，设置后输出可复现",
                        0, 7, "number", "留空表示随机", null, null, 1, null, null)
        ));

        // OpenAI 参数模板
        PARAM_TEMPLATES.put("openai", Arrays.asList(
                createTemplate("温度", "temperature", "0.7", "float", "控制输出随机性",
                        0, 1, "slider", "请输入温度值", 0.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为2", 2)
                        )),
                createTemplate("最大Token数", "max_tokens", "2048", "integer", "生成的最大token数量",
                        0, 2, "number", "请输入最大Token数", 1, 128000, 1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为1", 1),
                                createValidation("max", "最大值为128000", 128000)
                        )),
                createTemplate("Top P", "top_p", "1.0", "float", "核采样参数",
                        0, 3, "slider", "请输入Top P值", 0.0, 1.0, 0.05, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为1", 1)
                        )),
                createTemplate("频率惩罚", "frequency_penalty", "0", "float", "频率惩罚，降低重复词汇出现概率",
                        0, 4, "slider", "请输入频率惩罚值", -2.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为-2", -2),
                                createValidation("max", "最大值为2", 2)
                        )),
                createTemplate("存在惩罚", "presence_penalty", "0", "float", "存在惩罚，鼓励谈论新话题",
                        0, 5, "slider", "请输入存在惩罚值", -2.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为-2", -2),
                                createValidation("max", "最大值为2", 2)
                        ))
        ));

        // DeepSeek 参数模板
        PARAM_TEMPLATES.put("deepseek", Arrays.asList(
                createTemplate("温度", "temperature", "0.7", "float", "控制输出随机性",
                        0, 1, "slider", "请输入温度值", 0.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为2", 2)
                        )),
                createTemplate("最大Token数", "max_tokens", "2048", "integer", "生成的最大token数量",
                        0, 2, "number", "请输入最大Token数", 1, 64000, 1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为1", 1),
                                createValidation("max", "最大值为64000", 64000)
                        )),
                createTemplate("Top P", "top_p", "1.0", "float", "核采样参数",
                        0, 3, "slider", "请输入Top P值", 0.0, 1.0, 0.05, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为1", 1)
                        )),
                createTemplate("频率惩罚", "frequency_penalty", "0", "float", "频率惩罚",
                        0, 4, "slider", "请输入频率惩罚值", -2.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为-2", -2),
                                createValidation("max", "最大值为2", 2)
                        )),
                createTemplate("存在惩罚", "presence_penalty", "0", "float", "存在惩罚",
                        0, 5, "slider", "请输入存在惩罚值", -2.0, 2.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为-2", -2),
                                createValidation("max", "最大值为2", 2)
                        ))
        ));

        // Claude 参数模板
        PARAM_TEMPLATES.put("claude", Arrays.asList(
                createTemplate("最大Token数", "max_tokens", "2048", "integer", "生成的最大token数量（必填）",
                        1, 1, "number", "请输入最大Token数", 1, 200000, 1, null,
                        Arrays.asList(
                                createValidation("required", "此项为必填项", null),
                                createValidation("min", "最小值为1", 1),
                                createValidation("max", "最大值为200000", 200000)
                        )),
                createTemplate("温度", "temperature", "0.7", "float", "控制输出随机性",
                        0, 2, "slider", "请输入温度值", 0.0, 1.0, 0.1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为1", 1)
                        )),
                createTemplate("Top P", "top_p", "1.0", "float", "核采样参数",
                        0, 3, "slider", "请输入Top P值", 0.0, 1.0, 0.05, null,
                        Arrays.asList(
                                createValidation("min", "最小值为0", 0),
                                createValidation("max", "最大值为1", 1)
                        )),
                createTemplate("Top K", "top_k", "250", "integer", "Top-K采样参数",
                        0, 4, "number", "请输入Top K值", 1, 1000, 1, null,
                        Arrays.asList(
                                createValidation("min", "最小值为1", 1),
                                createValidation("max", "最大值为1000", 1000)
                        ))
        ));
    }

    /**
     * Reads the arguments as key, value pairs: createMap("name", "OpenAI", "desc", "GPT系列模型")
     * yields a map with name and desc. An odd count throws ArrayIndexOutOfBoundsException when the
     * last key is read, and a repeated key keeps its later value.
     */
    private static Map<String, String> createMap(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Pairs arguments like createMap but keeps values typed, so isRequired and sortOrder stay
     * Integer, which is the type saveParams casts them to; every key position must hold a String
     * or the cast throws ClassCastException.
     */
    private static Map<String, Object> createParamMap(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Lists every config, enabled or not, with the default first (isDefault descending) and the
     * rest by ascending sortOrder; each entry carries its parameters and a masked API key.
     */
    @Override
    public List<AiModelConfigVo> getAllConfigs() {
        LambdaQueryWrapper<AiModelConfigEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByDesc(AiModelConfigEntity::getIsDefault)
                .orderByAsc(AiModelConfigEntity::getSortOrder);
        List<AiModelConfigEntity> list = this.list(wrapper);
        return list.stream().map(c -> convertToVo(c, true)).collect(Collectors.toList());
    }

    /**
     * Uses the same ordering as getAllConfigs but keeps only rows with status 1.
     */
    @Override
    public List<AiModelConfigVo> getEnabledConfigs() {
        LambdaQueryWrapper<AiModelConfigEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(AiModelConfigEntity::getStatus, 1)
                .orderByDesc(AiModelConfigEntity::getIsDefault)
                .orderByAsc(AiModelConfigEntity::getSortOrder);
        List<AiModelConfigEntity> list = this.list(wrapper);
        return list.stream().map(c -> convertToVo(c, true)).collect(Collectors.toList());
    }

    /**
     * Returns the config that is both default and enabled, or null if there is none, including
     * when the default row is disabled. getOne(wrapper) throws when more than one row matches, and
     * clearDefaultConfig, run before each write that sets the flag, is what keeps the match to one
     * row.
     */
    @Override
    public AiModelConfigVo getDefaultConfig() {
        LambdaQueryWrapper<AiModelConfigEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(AiModelConfigEntity::getIsDefault, 1)
                .eq(AiModelConfigEntity::getStatus, 1);
        AiModelConfigEntity entity = this.getOne(wrapper);
        return entity != null ? convertToVo(entity, true) : null;
    }

    /**
     * Looks the row up by primary key whatever its status, returns null when no row exists, and
     * masks the API key in the result.
     */
    @Override
    public AiModelConfigVo getConfigById(String configId) {
        AiModelConfigEntity entity = this.getById(configId);
        return entity != null ? convertToVo(entity, true) : null;
    }

    /**
     * Uses the same lookup as getConfigById but passes isMask false, so the stored API key comes
     * back in full.
     */
    @Override
    public AiModelConfigVo getConfigByIdForBackend(String configId) {
        AiModelConfigEntity entity = this.getById(configId);
        return entity != null ? convertToVo(entity, false) : null;
    }

    /**
     * Runs the same query as getDefaultConfig and returns the result with the API key unmasked.
     */
    @Override
    public AiModelConfigVo getDefaultConfigForBackend() {
        LambdaQueryWrapper<AiModelConfigEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(AiModelConfigEntity::getIsDefault, 1)
                .eq(AiModelConfigEntity::getStatus, 1);
        AiModelConfigEntity entity = this.getOne(wrapper);
        return entity != null ? convertToVo(entity, false) : null;
    }

    /**
     * When the new row asks to be default, the existing default is cleared before saving; both
     * steps share the transaction, so an exception in save undoes the cleared flags. A null or 0
     * isDefault leaves other rows alone. Parameters are inserted only if the row saved and the
     * list is non-empty.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean addConfig(AiModelConfigEntity config, List<Map<String, Object>> params) {
        if (config.getIsDefault() != null && config.getIsDefault() == 1) {
            clearDefaultConfig();
        }
        // createdAt is overwritten with the current time whatever the caller set.
        config.setCreatedAt(LocalDateTime.now());
        boolean saved = this.save(config);

        if (saved && params != null && !params.isEmpty()) {
            // The parameter rows are linked through the id the config holds after save.
            saveParams(config.getId(), params);
        }
        return saved;
    }

    /**
     * A default flag of 1 clears the others first, as in addConfig. The parameter set is replaced,
     * not merged: after a successful update, old rows are deleted and the given list is inserted,
     * so a null or empty list leaves the config with no parameters. If no row matches the id, the
     * parameters are left untouched and false is returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateConfig(AiModelConfigEntity config, List<Map<String, Object>> params) {
        if (config.getIsDefault() != null && config.getIsDefault() == 1) {
            clearDefaultConfig();
        }
        config.setUpdatedAt(LocalDateTime.now());
        boolean updated = this.updateById(config);

        if (updated) {
            // 删除旧参数
            LambdaQueryWrapper<AiModelParamEntity> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(AiModelParamEntity::getConfigId, config.getId());
            // Deletion has to run before saveParams, because the new rows get fresh UUIDs and
            // would otherwise sit beside the old ones under the same configId.
            paramMapper.delete(wrapper);

            // 重新保存参数
            if (params != null && !params.isEmpty()) {
                saveParams(config.getId(), params);
            }
        }
        return updated;
    }

    /**
     * Child parameter rows are removed before the config row, so none are left pointing at a
     * deleted config. Both deletes share the transaction, so an exception in removeById also
     * undoes the parameter delete. The result is removeById's, false when no config has that id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteConfig(String configId) {
        // 删除参数
        LambdaQueryWrapper<AiModelParamEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(AiModelParamEntity::getConfigId, configId);
        paramMapper.delete(wrapper);

        // 删除配置
        return this.removeById(configId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean setDefaultConfig(String configId) {
        // Clearing comes first so that the target row ends up as the only default. Both statements
        // share one transaction, so an exception, or an id that matches no row, rolls back the
        // cleared flags too.
        clearDefaultConfig();

        // Sets isDefault to 1 and stamps updatedAt on the row with this id only. Status is not
        // checked, so a disabled config can become default, but getDefaultConfig will then return
        // null because it also requires status 1.
        LambdaUpdateWrapper<AiModelConfigEntity> wrapper = new LambdaUpdateWrapper<>();
        wrapper.eq(AiModelConfigEntity::getId, configId)
                .set(AiModelConfigEntity::getIsDefault, 1)
                .set(AiModelConfigEntity::getUpdatedAt, LocalDateTime.now());
        boolean updated = this.update(wrapper);
        if (!updated) {
            // No exception is thrown, so the caller still receives false normally; marking the
            // status rollback-only is what makes the transaction roll back instead of commit when
            // the method returns.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
        return updated;
    }

    /**
     * Maps each paramKey of the config to a typed value via convertValue: temperature stored as
     * "0.7" with type float becomes Float 0.7, and max_tokens "2048" with type integer becomes
     * Integer 2048. Rows with a blank value are skipped, so a seed left as "" is absent rather
     * than null. An unknown configId yields an empty map, and with duplicate keys the row read
     * last wins, since the query sets no order.
     */
    @Override
    public Map<String, Object> getParamMap(String configId) {
        LambdaQueryWrapper<AiModelParamEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(AiModelParamEntity::getConfigId, configId);
        List<AiModelParamEntity> params = paramMapper.selectList(wrapper);

        Map<String, Object> map = new HashMap<>();
        for (AiModelParamEntity param : params) {
            if (StrUtil.isNotBlank(param.getParamValue())) {
                map.put(param.getParamKey(), convertValue(param.getParamValue(), param.getParamType()));
            }
        }
        return map;
    }

    /**
     * Builds a new list of new maps holding code, name and desc for each provider, in
     * PROVIDER_CONFIG's order, so changing the result does not touch the static map.
     */
    @Override
    public List<Map<String, String>> getProviders() {
        return PROVIDER_CONFIG.entrySet().stream()
                .map(entry -> {
                    Map<String, String> item = new HashMap<>();
                    item.put("code", entry.getKey());
                    item.put("name", entry.getValue().get("name"));
                    item.put("desc", entry.getValue().get("desc"));
                    return item;
                })
                .collect(Collectors.toList());
    }

    /**
     * The provider is matched exactly as given, so case matters: "OpenAI" finds nothing and yields
     * an empty list. The returned list is the static fixed-size list itself, shared by all
     * callers. Its maps have the keys and types saveParams reads, so it can be passed straight to
     * addConfig.
     */
    @Override
    public List<Map<String, Object>> getDefaultParams(String provider) {
        return DEFAULT_PARAMS.getOrDefault(provider, Collections.emptyList());
    }

    /**
     * The provider is lowercased before lookup, so "Claude" and "claude" both match, an unknown
     * code gives an empty list, and null throws NullPointerException. Each template repeats a
     * default from DEFAULT_PARAMS and adds input type, bounds, step, options and validation rules
     * for building a form.
     */
    @Override
    public List<AiModelParamTemplateVo> getParamTemplate(String provider) {
        return PARAM_TEMPLATES.getOrDefault(provider.toLowerCase(), Collections.emptyList());
    }

    /**
     * Arguments are positional: required and sort become isRequired and sortOrder, and
     * paramDefault becomes paramValue. minValue, maxValue and step describe number or slider
     * inputs. options is filled only for select inputs, as for num_ctx, where min, max and step
     * are passed as null.
     */
    private static AiModelParamTemplateVo createTemplate(String paramName, String paramKey, String paramDefault,
                                                          String paramType, String paramDesc, Integer required, Integer sort,
                                                          String inputType, String placeholder,
                                                          Object minValue, Object maxValue, Object step,
                                                          List<AiModelParamTemplateVo.SelectOption> options,
                                                          List<AiModelParamTemplateVo.ValidationRule> validation) {
        AiModelParamTemplateVo template = new AiModelParamTemplateVo();
        template.setParamName(paramName);
        template.setParamKey(paramKey);
        template.setParamValue(paramDefault);
        template.setParamType(paramType);
        template.setParamDesc(paramDesc);
        template.setIsRequired(required);
        template.setSortOrder(sort);
        template.setInputType(inputType);
        template.setPlaceholder(placeholder);
        template.setMinValue(minValue);
        template.setMaxValue(maxValue);
        template.setStep(step);
        template.setOptions(options);
        template.setValidations(validation);
        return template;
    }

    /**
     * In each option above, label and value hold the same text and desc holds a short description.
     */
    private static AiModelParamTemplateVo.SelectOption createOption(String label, String value, String desc) {
        AiModelParamTemplateVo.SelectOption option = new AiModelParamTemplateVo.SelectOption();
        option.setLabel(label);
        option.setValue(value);
        option.setDesc(desc);
        return option;
    }

    /**
     * type names the rule (min, max or required in the templates above) and value carries its
     * bound; required rules pass null as value.
     */
    private static AiModelParamTemplateVo.ValidationRule createValidation(String type, String message, Object value) {
        AiModelParamTemplateVo.ValidationRule rule = new AiModelParamTemplateVo.ValidationRule();
        rule.setType(type);
        rule.setMessage(message);
        rule.setValue(value);
        return rule;
    }

    /**
     * Resets isDefault to 0 on every row that has 1, including, in updateConfig, the row about to
     * be saved, which gets its 1 back from the following updateById. The method opens no
     * transaction of its own and runs inside its caller's, so it rolls back together with that
     * caller's work.
     */
    private void clearDefaultConfig() {
        LambdaUpdateWrapper<AiModelConfigEntity> wrapper = new LambdaUpdateWrapper<>();
        wrapper.eq(AiModelConfigEntity::getIsDefault, 1)
                .set(AiModelConfigEntity::getIsDefault, 0)
                .set(AiModelConfigEntity::getUpdatedAt, LocalDateTime.now());
        this.update(wrapper);
    }

    /**
     * Inserts one row per map, one statement each, with a new random UUID id and the current time.
     * Values are cast: paramName, paramKey, paramValue, paramType and paramDesc must be String and
     * isRequired and sortOrder must be Integer (a Long throws ClassCastException). Missing keys
     * become null fields.
     */
    private void saveParams(String configId, List<Map<String, Object>> params) {
        for (Map<String, Object> paramMap : params) {
            AiModelParamEntity param = new AiModelParamEntity();
            param.setId(UUID.randomUUID().toString());
            param.setConfigId(configId);
            param.setParamName((String) paramMap.get("paramName"));
            param.setParamKey((String) paramMap.get("paramKey"));
            param.setParamValue((String) paramMap.get("paramValue"));
            param.setParamType((String) paramMap.get("paramType"));
            param.setParamDesc((String) paramMap.get("paramDesc"));
            param.setIsRequired((Integer) paramMap.get("isRequired"));
            param.setSortOrder((Integer) paramMap.get("sortOrder"));
            param.setCreatedAt(LocalDateTime.now());
            paramMapper.insert(param);
        }
    }

    /**
     * Converts stored text by its type tag: "integer" to Integer, "float" to Float, "boolean" to
     * Boolean, and any other tag returns the text unchanged; blank text gives null. Text that does
     * not parse, such as "abc" tagged integer, throws NumberFormatException, and a null type
     * throws NullPointerException at the switch. parseBoolean returns true only for "true",
     * ignoring case, and false for anything else.
     */
    private Object convertValue(String value, String type) {
        if (StrUtil.isBlank(value)) return null;
        switch (type) {
            case "integer":
                return Integer.parseInt(value);
            case "float":
                return Float.parseFloat(value);
            case "boolean":
                return Boolean.parseBoolean(value);
            default:
                return value;
        }
    }

    /**
     * Copies same-named properties from the entity, then fills in what the entity lacks: the
     * provider's display name, left null for codes not in PROVIDER_CONFIG, and the parameter list
     * ordered by sortOrder. Parameters are fetched with one query per config, so each list method
     * issues one extra query per returned row.
     */
    private AiModelConfigVo convertToVo(AiModelConfigEntity entity, boolean isMask) {
        AiModelConfigVo vo = new AiModelConfigVo();
        BeanUtils.copyProperties(entity, vo);
        // 设置提供商名称
        Map<String, String> providerInfo = PROVIDER_CONFIG.get(entity.getProvider());
        if (providerInfo != null) {
            vo.setProviderName(providerInfo.get("name"));
        }
        // 加载参数
        LambdaQueryWrapper<AiModelParamEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(AiModelParamEntity::getConfigId, entity.getId())
                .orderByAsc(AiModelParamEntity::getSortOrder);
        List<AiModelParamEntity> params = paramMapper.selectList(wrapper);
        vo.setParams(params.stream().map(p -> {
            AiModelParamVo pv = new AiModelParamVo();
            BeanUtils.copyProperties(p, pv);
            return pv;
        }).collect(Collectors.toList()));

        // When isMask is true, a non-blank key is replaced by its masked form; a null or blank key
        // stays as copied.
        if (isMask) {
            if (StrUtil.isNotBlank(entity.getApiKey())) {
                vo.setApiKey(maskApiKey(entity.getApiKey()));
            }
        }
        return vo;
    }

    /**
     * Keeps the first and last four characters: the 12-character key abcdef123456 becomes
     * abcd****3456. A key of eight characters or fewer becomes **** outright, so no part of a
     * short key is shown, and requiring more than 8 keeps the two four-character slices from
     * overlapping.
     */
    private String maskApiKey(String apiKey) {
        if (apiKey.length() <= 8) {
            return "****";
        }
        return apiKey.substring(0, 4) + "****" + apiKey.substring(apiKey.length() - 4);
    }
}
