package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.config.MarkConfig;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 标记分析处理器工厂类。
 *
 * <p>用于根据配置策略名称选择对应的 {@link IMarkAnalysisHandle} 实现。</p>
 */
@Component
public class MarkAnalysisHandlerFactory {

    /**
     * Spring fills this map with every IMarkAnalysisHandle bean, keyed by bean name. Configured
     * strategy names must therefore match bean names.
     */
    @Autowired
    private Map<String, IMarkAnalysisHandle> markAnalysisHandleMap;

    @Autowired
    private MarkConfig markConfig;

    /**
     * 根据配置的分析策略返回对应的 {@link IMarkAnalysisHandle} 实例。
     *
     * <p>该方法通过从配置中获取策略名称，从注入的映射表中查找对应实现。</p>
     * <p>如果未找到匹配的策略，默认返回 {@code pageContent} 策略实现。</p>
     *
     * @return 对应策略的 {@link IMarkAnalysisHandle} 实现实例
     */
    public IMarkAnalysisHandle getInstance() {
        String strategy = markConfig.getAnalysisStrategy().getStrategyName();
        IMarkAnalysisHandle handler = markAnalysisHandleMap.get(strategy);
        // If no "pageContent" bean exists either, this returns null.
        if (handler == null) {
            // 默认兜底策略
            return markAnalysisHandleMap.get("pageContent");
        }
        return handler;
    }
}
