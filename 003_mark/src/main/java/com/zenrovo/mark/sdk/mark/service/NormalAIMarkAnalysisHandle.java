/*
 * Analysis handler built on the AI base class whose two operations have no behaviour yet. Both the
 * message send and the file-content analysis return null without using their arguments or the
 * injected AI component.
 */
package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.model.MarkResult;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.OFDMetaInfo;
import com.zenrovo.mark.sdk.mark.model.SemanticQuestionVo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * 普通 AI 标记处理类，继承自 {@link AbstractAIMarkAnalysisHandle}。
 * 当前各方法均返回 null。
 */
public class NormalAIMarkAnalysisHandle extends AbstractAIMarkAnalysisHandle {

    /**
     * 向 AI 分析服务发送消息内容。
     *
     * @param content 待发送的文本内容
     * @return 始终返回 null
     */
    @Override
    String sendMessageToAIAnalysis(String content) {
        // Callers get null, not a response string, whatever content is passed.
        return null;
    }

    @Override
    public Map<String, Set<MarkResult>> processAnalysisFileContent(List<SemanticQuestionVo> semanticContentList, String excludeContent, OFDMetaInfo fileInfo,
                                                                   ConcurrentSkipListSet<OFDElementBlock> concurrentSkipListSet) {
        // Returns null rather than an empty map, so any caller selecting this handler must handle
        // a null result.
        return null;
    }
}
