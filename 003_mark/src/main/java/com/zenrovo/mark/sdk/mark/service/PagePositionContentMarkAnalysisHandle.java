/*
 * Finds the requested semantic concepts in a laid-out document by asking an AI model, and maps
 * each answer back to individual characters and their pages. The document's blocks are first
 * expanded into one list of characters, numbered from 0, with scaled coordinates. Windows of
 * consecutive pages are serialized as "index:char:x:y" entries into a prompt. The model's JSON
 * reply is parsed and grouped by concept. Its start and end indexes are then resolved against the
 * same character list. Results from every window are merged into one map keyed by concept.
 */
package com.zenrovo.mark.sdk.mark.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.zenrovo.mark.sdk.mark.config.MarkConfig;
import com.zenrovo.mark.sdk.mark.model.MarkResult;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.OFDMetaInfo;
import com.zenrovo.mark.sdk.mark.model.SemanticQuestionVo;
import com.zenrovo.mark.sdk.mark.model.TextIndexModel;
import com.zenrovo.mark.sdk.mark.util.JsonExtractor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "pagePosition".
 */
@Component("pagePosition")
public class PagePositionContentMarkAnalysisHandle extends AbstractAIMarkAnalysisHandle {

    private static final Logger log = LoggerFactory.getLogger(PagePositionContentMarkAnalysisHandle.class);

    @Autowired
    private MarkConfig markConfig;
    @Autowired
    private DeepSeekAI deepSeekAI;

    @Override
    String sendMessageToAIAnalysis(String content) {
        log.info("content：{}", content);
        String s = deepSeekAI.sendMessage(content);
        try {
            s = JsonExtractor.extract(s);
        } catch (Exception e) {
            log.info("e:{}", e.getMessage());
        }
        log.info("result:{}", s);
        return s;
    }

    @Override
    public Map<String, Set<MarkResult>> processAnalysisFileContent(List<SemanticQuestionVo> questionVos, String excludeContent, OFDMetaInfo ofdMetaInfo, ConcurrentSkipListSet<OFDElementBlock> concurrentSkipListSet) {
        // The page count comes from the file metadata and the window size from the configured
        // analysis strategy; -1 means the whole document in one request.
        return semanticAnalysis(ofdMetaInfo.getNumberOfPages(), questionVos, concurrentSkipListSet, markConfig.getAnalysisStrategy().getPageSize(), excludeContent);
    }


    /**
     * Builds the character list once, then runs one AI request per page window, merging each
     * window's result into a map that keeps concepts in first-seen order.
     */
    private Map<String, Set<MarkResult>> semanticAnalysis(Integer numberOfPages, List<SemanticQuestionVo> questionVos, ConcurrentSkipListSet<OFDElementBlock> concurrentSkipListSet,
                                                          Integer pageLimit,
                                                          String excludeContent) {

        ArrayList<TextIndexModel> textCodes = buildLinkedList(concurrentSkipListSet);
        log.info("textCodes length:{}", textCodes.size());
        Map<String, Set<MarkResult>> markResults = new LinkedHashMap<>();
        List<Integer> pageNumber = new ArrayList<>();
        // With -1 every page from 1 to numberOfPages goes into a single window and a single
        // request.
        if (pageLimit == -1) {
            //全文本解析
            for (int i = 1; i <= numberOfPages; i++) {
                pageNumber.add(i);
            }
            Map<String, Set<MarkResult>> pageAnalysisResult = getPageAnalysisResult(pageNumber, questionVos, textCodes, excludeContent);
            insertResult(markResults, pageAnalysisResult, textCodes);
        } else {
            // 如果最大页码超过限制，使用实际最大页码作为结束页码
            if (pageLimit > numberOfPages) {
                // A window cannot be wider than the document, so a limit of 10 on a 4-page file
                // becomes one window of pages 4, 3, 2 and 1.
                pageLimit = numberOfPages;
            }
            // 如果结束页码只有一页，特殊处理
            if (pageLimit == 1 && numberOfPages > 1) {
                // A width of 1 is raised to 2 when there is more than one page, so each window
                // overlaps the next by one page. With 5 pages this gives windows [2,1], [3,2],
                // [4,3] and [5,4].
                pageLimit = 2; // 至少处理两页
            }

            // Windows slide one page at a time and end at page i. With limit 3 and 5 pages the
            // windows are [3,2,1], [4,3,2] and [5,4,3], so inner pages are analysed more than
            // once.
            for (int i = pageLimit; i <= numberOfPages; i++) {
                if (i >= pageLimit) {
                    for (int j = i; j >= i - pageLimit + 1; j--) {
                        pageNumber.add(j);
                    }
                    Map<String, Set<MarkResult>> pageAnalysisResult = getPageAnalysisResult(pageNumber, questionVos, textCodes, excludeContent);
                    insertResult(markResults, pageAnalysisResult, textCodes);
                }
                // The list is reused for the next window, so it must be emptied here.
                pageNumber.clear();
            }

        }
        return markResults;
    }

    /**
     * A null or empty window result, returned when a window had no text or the reply was blank,
     * adds nothing. A concept seen in an earlier window gets the new characters added to its
     * existing set.
     */
    private void insertResult(Map<String, Set<MarkResult>> allResult, Map<String, Set<MarkResult>> pageAnalysisResult, List<TextIndexModel> textCodes) {
        if (CollectionUtil.isNotEmpty(pageAnalysisResult)) {
            pageAnalysisResult.forEach((key, value) -> {
                if (allResult.containsKey(key)) {
                    allResult.get(key).addAll(getMarkResults(textCodes, key, value));
                } else {
                    allResult.put(key, getMarkResults(textCodes, key, value));
                }
            });
        }
    }


    /**
     * Expands each AI match into one result per character it covers, carrying that character's
     * page id and block id under the given concept.
     */
    private Set<MarkResult> getMarkResults(List<TextIndexModel> textCodes, String key, Set<MarkResult> value) {
        return value.stream().flatMap(markResult -> {
            Integer startIndex = markResult.getStart_index();
            Integer endIndex = markResult.getEnd_index();
            // This relies on each character's list position equalling its index, so start 4 and
            // end 6 select positions 4, 5 and 6. An end one below the start selects nothing. An
            // end lower than that makes limit throw IllegalArgumentException.
            return textCodes.stream().skip(startIndex).limit(endIndex - startIndex + 1).collect(Collectors.toList()).stream().map(e -> {
                MarkResult result = new MarkResult();
                result.setPageId(e.getPageId().intValue());
                result.setConcept(key);
                result.setId(e.getId());
                return result;
            });
        }).collect(Collectors.toSet());
    }

    /**
     * Returns null when the window has no characters or the model returns a blank reply. Otherwise
     * the reply must be a JSON array of MarkResult objects, and it is grouped into sets by
     * concept.
     */
    private Map<String, Set<MarkResult>> getPageAnalysisResult(List<Integer> pageNumber, List<SemanticQuestionVo> questionVos, ArrayList<TextIndexModel> textCodes, String excludeContent) {
        String preProcessedContent = processPage(pageNumber, textCodes);
        log.info("send content:{}", preProcessedContent);
        if (StrUtil.isNotBlank(preProcessedContent)) {
            String question = buildQuestion(questionVos, preProcessedContent, excludeContent);
            String content = sendMessageToAIAnalysis(question);
            if (StrUtil.isNotBlank(content)) {
                List<MarkResult> markResults = JSONUtil.toList(content, MarkResult.class);
                return markResults.stream()
                        .collect(Collectors.groupingBy(MarkResult::getConcept, Collectors.toSet()));
            }
        }
        return null;
    }


    /**
     * The indexes written are the global ones from buildLinkedList, not positions within the
     * window, so the model's answers map straight back into the full list. A character "A" at
     * index 5 with scaled coordinates 10000 and 2000 is written as "5:A:10000:2000". Returns null
     * when no pages are given or none of them have characters.
     */
    private String processPage(List<Integer> needAnalysisPage, List<TextIndexModel> linkedList) {
        log.info("当前去的分析的ai页码数：{}", needAnalysisPage);
        if (CollectionUtil.isNotEmpty(needAnalysisPage)) {
            List<TextIndexModel> pageTextCodes = linkedList.stream().filter(e -> needAnalysisPage.contains(e.getPageNumber().intValue())).sorted(Comparator.comparing(TextIndexModel::getIndex)).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(pageTextCodes)) {
                StringBuilder preProcessedContent = new StringBuilder();
                for (TextIndexModel textIndexModel : pageTextCodes) {
                    preProcessedContent.append(textIndexModel.getIndex())
                            .append(":")
                            .append(textIndexModel.getTxt())
                            .append(":")
                            .append(textIndexModel.getX())
                            .append(":")
                            .append(textIndexModel.getY()).append(",");
                }

                // Drops the trailing comma; pageTextCodes holds at least one entry here.
                return preProcessedContent.substring(0, preProcessedContent.length() - 1);
            }
        }
        return null;
    }

    /**
     * Blocks are read in the set's own iteration order, and the character counter runs on across
     * blocks, so the result's positions and indexes agree. Blocks with blank text add no entries.
     * Every character of a block keeps that block's id, page, page id and size.
     */
    private synchronized ArrayList<TextIndexModel> buildLinkedList(ConcurrentSkipListSet<OFDElementBlock> ofdElementBlockS) {
        ArrayList<TextIndexModel> textIndexModels = new ArrayList<>();
        int index = 0;
        if (CollectionUtil.isNotEmpty(ofdElementBlockS)) {
            for (OFDElementBlock block : ofdElementBlockS) {
                String txt = block.getTxt();
                Double x = block.getX();
                Double y = block.getY();
                List<Float> deltaX = block.getDeltaX();
                List<Float> deltaY = block.getDeltaY();

                // 初始化X,Y坐标
                double currentX = 0;
                double currentY = 0;

                if (StrUtil.isNotBlank(txt)) {
                    int length = txt.length();
                    // 计算该块的初始坐标
                    currentX = x + currentX;
                    // deltaX[i] is the gap between characters i and i+1, so the first character
                    // sits at x. With x 10.0 and deltaX [2.5] the characters get 10.0 and 12.5.
                    // Past the end of a delta list the previous position is kept.
                    currentY = y + currentY;

                    for (int i = 0; i < length; i++) {
                        char currentChar = txt.charAt(i);

                        // 应用X轴增量（如果有）
                        if (deltaX != null && i > 0 && i - 1 < deltaX.size()) {
                            currentX += deltaX.get(i - 1);
                        }

                        // 应用Y轴增量（如果有）
                        if (deltaY != null && i > 0 && i - 1 < deltaY.size()) {
                            currentY += deltaY.get(i - 1);
                        }

                        // 放大1000倍并向下取整
                        Integer roundedX = new BigDecimal(currentX).multiply(new BigDecimal(1000)).setScale(0, RoundingMode.DOWN).intValue();
                        Integer roundedY = new BigDecimal(currentY).multiply(new BigDecimal(1000)).setScale(0, RoundingMode.DOWN).intValue();
                        textIndexModels.add(new TextIndexModel(index, Long.valueOf(block.getPageNumber().intValue()), String.valueOf(currentChar), block.getPageId(), block.getId(), String.valueOf(roundedX), String.valueOf(roundedY), String.valueOf(block.getSize())));
                        index++;
                    }
                }
            }
        }
        // Keeps the list ordered by index, which getMarkResults depends on when it selects by
        // position.
        textIndexModels.sort(Comparator.comparing(TextIndexModel::getIndex));
        log.info("textIndex Length : {}", textIndexModels.size());
        return textIndexModels;
    }


    /**
     * Each concept becomes a "- content" line, followed by a "注:" line when it has an annotation.
     * A blank exclusion text is replaced by an empty string so the prompt never contains "null".
     */
    public String buildQuestion(List<SemanticQuestionVo> semanticQuestionVos, String content, String excludeContent) {
        excludeContent = StrUtil.isNotBlank(excludeContent) ? excludeContent : "";
        String questionPath = markConfig.getQuestionTemplatePath();
        String conceptList = semanticQuestionVos.stream().map(k -> {
            if (StrUtil.isNotBlank(k.getAnno())) {
                return "- " + k.getContent() + "\n" + "注:" + k.getAnno() + "\n";
            }
            return "- " + k.getContent() + "\n";
        }).collect(Collectors.joining(""));
        String questionTemplate = "你是一个专业的信息提取助手。请严格遵循以下规则。你将从如下格式的结构化文本中，识别指定的语义概念，并输出它们在原始文本中的位置和内容。\n" +
                "\n" +
                "## 文本格式说明：\n" +
                "- 文本由多个“块”组成，每块由4个字段组成，格式为：\"索引:文字:x坐标:y坐标\"\n" +
                "- 各块以英文逗号分隔（`,`）。\n" +
                "- 每个文字块在文本中的**顺序决定它的“索引”**（第1个为0，第2个为1，以此类推）。\n" +
                "\n" +
                "例如：\"0:特:28.0:1.4,1:急:28.0:52.4,2:〔:95.5:117.0\" 中，“特”是索引0，“急”是索引1，“〔”是索引2。\n" +
                excludeContent +
                "\n" +
                "## 文本\n" +
                content +
                "\n" +
                "## 提取目标：\n" +
                "请识别与以下“语义概念”相关的文字短语\n"+
                conceptList +
                "\n" +
                "\n" +
                "## 提取要求：\n" +
                "1. 精确输出每个匹配概念的：概念名、起始索引、结束索引、原始内容。\n" +
                "2. 如果有多个匹配项，请逐一输出，不要合并。\n" +
                "3. 使用下方格式输出结果。\n" +
                "4. 必须保留原文中的空格、标点和大小写\n"+
                "5. 仅返回要求的json文本，不要额外解释。\n" +
                "\n" +
                "## 输出格式（JSON 数组）：\n" +
                "```json\n" +
                "[\n" +
                "  {\n" +
                "    \"concept\": \"概念名称\",\n" +
                "    \"start_index\": \"起始索引\",\n" +
                "    \"end_index\": \"结束索引\",\n" +
                "    \"content\": \"提取内容\"\n" +
                "  }\n" +
                "]\n\n";
        // A configured template file replaces the built prompt. As in the other strategies, its
        // three %s are filled with the document text, the concept list and the exclusions.
        if (StrUtil.isNotBlank(questionPath)

        ) {
            // The file is read as UTF-8.
            questionTemplate = String.format(FileUtil.readString(questionPath, StandardCharsets.UTF_8), content, conceptList, excludeContent);
        }
        // Returns either the built prompt or the filled template file, never both.
        return questionTemplate;
    }

}
