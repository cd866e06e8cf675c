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
 * 文件分析处理接口。
 * 定义了处理OFD文件页面内容的标准方法。
 */
public interface IMarkAnalysisHandle {

    /**
     * 处理并分析 OFD 文档页面内容，生成标记结果。
     *
     * @param semanticContentList 语义问题项列表，包含待识别的关键内容
     * @param excludeContent      排除的内容
     * @param fileInfo            文件基础信息
     * @param elements            OFD 元素块集合，用于坐标映射
     * @return 标记结果映射
     */
    Map<String, Set<MarkResult>> processAnalysisFileContent(
            List<SemanticQuestionVo> semanticContentList,
            String excludeContent,
            OFDMetaInfo fileInfo,
            ConcurrentSkipListSet<OFDElementBlock> elements);
}
