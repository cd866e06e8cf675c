package com.zenrovo.mark.sdk.mark.service;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 抽象的 AI 标记分析处理类，提供基础的消息发送能力。
 * 子类需实现具体的消息发送逻辑。
 */
public abstract class AbstractAIMarkAnalysisHandle implements IMarkAnalysisHandle {

    /**
     * Spring injects this field. Because it is private, subclasses cannot use it directly.
     */
    @Autowired
    private DeepSeekAI deepSeekAI;

    /**
     * 向 AI 分析服务发送消息内容，并获取返回结果。
     *
     * @param content 待发送的文本内容
     * @return AI 返回的响应字符串
     */
    abstract String sendMessageToAIAnalysis(String content);
}
