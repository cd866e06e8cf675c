/*
 * Marks where semantic concepts occur in an OFD document by having a language model read the text
 * line by line and mapping its answers back onto single characters. buildLinkedList flattens the
 * element blocks into one character list in which each entry's list position equals its global
 * index. createPageLineContentModel groups each page's characters into lines numbered across the
 * whole document. processPage and buildQuestion turn a window of pages into a prompt, and
 * getPageAnalysisResult sends it, finds each returned content string in its reported line or
 * nearby lines with a KMP search, and stores global start and end indexes. getMarkResults expands
 * those ranges into one MarkResult per character, and insertResult merges them per concept across
 * windows.
 */
package com.zenrovo.mark.sdk.mark.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.zenrovo.mark.sdk.mark.config.LLMClientFactory;
import com.zenrovo.mark.sdk.mark.config.MarkConfig;
import com.zenrovo.mark.sdk.mark.model.MarkResult;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.OFDMetaInfo;
import com.zenrovo.mark.sdk.mark.model.PageLineContentModel;
import com.zenrovo.mark.sdk.mark.model.SemanticQuestionVo;
import com.zenrovo.mark.sdk.mark.model.TextIndexModel;
import com.zenrovo.mark.sdk.mark.util.JsonExtractor;
import com.zenrovo.mark.sdk.mark.util.OFDTextAnalyzer;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean named pageLine; it overrides the two analysis hooks declared by
 * AbstractAIMarkAnalysisHandle.
 */
@Component("pageLine")
public class PageLineContentMarkAnalysisHandle extends AbstractAIMarkAnalysisHandle {

    private static final Logger log = LoggerFactory.getLogger(PageLineContentMarkAnalysisHandle.class);

    /**
     * Source of the pages-per-window setting and of the optional prompt template path.
     */
    @Autowired
    private MarkConfig markConfig;

    @Autowired
    private DeepSeekAI deepSeekAI;
    
    /**
     * Supplies the default language-model client that sendMessageToAIAnalysis sends each prompt
     * to.
     */
    @Autowired
    private LLMClientFactory llmClientFactory;

    @Override
    String sendMessageToAIAnalysis(String content) {
        log.info("content:{}", content);

        String result = llmClientFactory.getDefaultClient().generateText(content);
        // The reply is cut down to its JSON part; if extraction throws, the raw reply is logged
        // and returned as it is, so the JSON parse in getPageAnalysisResult then gets the raw
        // text.
        try {
            result = JsonExtractor.extract(result);
        } catch (Exception e) {
            log.info("e:{}，result:{}", e.getMessage(),result);
        }
        log.info("result:{}", result);
        return result;
    }

    @Override
    public Map<String, Set<MarkResult>> processAnalysisFileContent(List<SemanticQuestionVo> questionVos, String excludeContent, OFDMetaInfo ofdMetaInfo, ConcurrentSkipListSet<OFDElementBlock> concurrentSkipListSet) {
        // Runs the windowed analysis over all pages, taking the page count from the OFD metadata
        // and the window size from the analysis strategy config.
        return semanticAnalysis(ofdMetaInfo.getNumberOfPages(), questionVos, concurrentSkipListSet, markConfig.getAnalysisStrategy().getPageSize(), excludeContent);
    }

    /**
     * @param concurrentSkipListSet 原始数据块
     * @param pageSize              每次分析的页数，-1 表示所有页一起分析
     */
    private Map<String, Set<MarkResult>> semanticAnalysis(Integer numberOfPages, List<SemanticQuestionVo> questionVos, ConcurrentSkipListSet<OFDElementBlock> concurrentSkipListSet, Integer pageSize, String excludeContent) {
        //1.生成文档字符顺序链表
        ArrayList<TextIndexModel> textCodes = buildLinkedList(concurrentSkipListSet);

        //2.根据分析级别，获取内容分析范围
        Map<String, Set<MarkResult>> resultMap = new LinkedHashMap<>();
        // pageNums holds the pages of the current window; it is reused and cleared for each
        // window, and createPageLineContentModel sorts it in place.
        List<Integer> pageNums = new ArrayList<>();
        // A size of -1 sends the whole document as one prompt, so a single model call covers every
        // page.
        if (pageSize == -1) {
            for (int i = 1; i <= numberOfPages; i++) {
                pageNums.add(i);
            }
            List<PageLineContentModel> pageLineContentModels = createPageLineContentModel(numberOfPages, pageNums, textCodes);
            //分析结果存入结果集
            insertResult(resultMap, getPageAnalysisResult(pageNums, questionVos, excludeContent, pageLineContentModels), textCodes);
        } else {
            // A window can't be larger than the document, so 5 pages per window on a 3-page file
            // becomes one window of 3.
            if (pageSize > numberOfPages) {
                pageSize = numberOfPages;
            }
            // A size of 1 is raised to 2 when there is more than one page, so each window also
            // holds the page before it and a phrase broken across a page boundary appears whole in
            // one prompt.
            pageSize = (pageSize == 1 && numberOfPages > 1) ? 2 : pageSize;
            // Windows slide one page at a time and overlap by pageSize-1 pages: 4 pages with size
            // 2 give the windows {1,2}, {2,3} and {3,4}, while size 3 on 3 pages gives the single
            // window {1,2,3}.
            for (int i = pageSize; i <= numberOfPages; i++) {
                if (i >= pageSize) {
                    // Adds pages i down to i-pageSize+1; their order is fixed later by sorting.
                    for (int j = i; j >= i - pageSize + 1; j--) {
                        pageNums.add(j);
                    }
                    // Each window gets its own model call, and insertResult merges its results per
                    // concept, so a phrase on a page shared by two windows can be reported by
                    // both.
                    List<PageLineContentModel> pageLineContentModels = createPageLineContentModel(numberOfPages, pageNums, textCodes);
                    insertResult(resultMap, getPageAnalysisResult(pageNums, questionVos, excludeContent, pageLineContentModels), textCodes);
                }
                pageNums.clear();
            }
        }
        return resultMap;
    }

    //将每一页内的指令码分割为行对位信息
    private List<PageLineContentModel> createPageLineContentModel(Integer pageNumbers, List<Integer> pageList, ArrayList<TextIndexModel> textCodes) {
        List<PageLineContentModel> pageLineContentModels = new ArrayList<>();
        //1.页码排序
        pageList.sort(Comparator.comparing(Integer::intValue));
        //行数
        AtomicInteger lineNumber = new AtomicInteger(1);
        for (int i= 1; i <= pageNumbers; i++) {
            final int pageNumber = i;
            // Picks this page's characters by scanning the full character list once per page.
            List<TextIndexModel> pageTextCodes = textCodes.stream().filter(model -> model.getPageNumber().intValue() == pageNumber).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(pageTextCodes)) {
                List<OFDTextAnalyzer.CharInfo> charInfos = pageTextCodes.stream()
                        .map(textIndexModel -> {
                            OFDTextAnalyzer.CharInfo charInfo = new OFDTextAnalyzer.CharInfo();
                            // Coordinates and font size are parsed from their string form and
                            // truncated toward zero to three decimals before lines are grouped, so
                            // 12.34567 becomes 12.345 and -1.2349 becomes -1.234.
                            double x = new BigDecimal(textIndexModel.getX()).setScale(3, RoundingMode.DOWN).doubleValue();
                            double y = new BigDecimal(textIndexModel.getY()).setScale(3, RoundingMode.DOWN).doubleValue();
                            double fontSize = new BigDecimal(textIndexModel.getSize()).setScale(3, RoundingMode.DOWN).doubleValue();
                            charInfo.setX(x);
                            charInfo.setY(y);
                            charInfo.setFontSize(fontSize);
                            charInfo.setText(textIndexModel.getTxt());
                            charInfo.setPageNumber(textIndexModel.getPageNumber());
                            charInfo.setPageId(textIndexModel.getPageId());
                            charInfo.setIndex(textIndexModel.getIndex());
                            charInfo.setId(textIndexModel.getId());
                            return charInfo;
                        })
                        .collect(Collectors.toList());
                // The analyzer's lines, after sortAndJoin, are numbered in the order it returns
                // them.
                List<OFDTextAnalyzer.TextLine> textLines = OFDTextAnalyzer.analyze(charInfos).sortAndJoin();
                if (CollectionUtil.isNotEmpty(textLines)) {
                    for (int j = 0; j < textLines.size(); j++) {
                        PageLineContentModel pageLineContentModel = new PageLineContentModel();
                        // Each character text is a single char from buildLinkedList, so the line
                        // content has exactly one char per entry of textIndexModels;
                        // getPageAnalysisResult relies on this to turn string offsets into
                        // character entries.
                        pageLineContentModel.setContent(textLines.get(j).getChars().stream().map(e -> e.getText()).collect(Collectors.joining()));
                        pageLineContentModel.setLineNumber(lineNumber.get());
                        List<OFDTextAnalyzer.CharInfo> chars = textLines.get(j).getChars();
                        // The line's page number is taken from its first character.
                        pageLineContentModel.setPageNumber(chars.get(0).getPageNumber());
                        // Copies the characters back into TextIndexModel entries that keep their
                        // global index, which is what the final marks point to; the coordinates
                        // stored are the truncated ones.
                        List<TextIndexModel> textIndexModels = chars.stream()
                                .map(charInfo -> {
                                    TextIndexModel textIndexModel = new TextIndexModel();
                                    textIndexModel.setIndex(charInfo.getIndex());
                                    textIndexModel.setPageNumber(charInfo.getPageNumber());
                                    textIndexModel.setTxt(charInfo.getText());
                                    textIndexModel.setX(String.valueOf(charInfo.getX()));
                                    textIndexModel.setY(String.valueOf(charInfo.getY()));
                                    textIndexModel.setSize(String.valueOf(charInfo.getFontSize()));
                                    textIndexModel.setPageId(charInfo.getPageId());
                                    textIndexModel.setId(charInfo.getId());
                                    return textIndexModel;
                                })
                                .collect(Collectors.toList());
                        pageLineContentModel.setTextIndexModels(textIndexModels);
                        pageLineContentModels.add(pageLineContentModel);
                        lineNumber.getAndIncrement();
                    }
                }
            }
        }
        // Filtering only after numbering is what keeps the line numbers document-wide.
        return  pageLineContentModels.stream()
                .filter(model -> pageList.contains(model.getPageNumber().intValue()))
                .collect(Collectors.toList());
    }

    /**
     * Merges one window's per-concept results into the running map after expanding them into
     * per-character marks; a null or empty window result adds nothing.
     */
    private void insertResult(Map<String, Set<MarkResult>> resultMap, Map<String, Set<MarkResult>> analysisResultMap, List<TextIndexModel> textCodes) {
        //3.将当前页分析结果存入结果集
        if (CollectionUtil.isNotEmpty(analysisResultMap)) {
            analysisResultMap.forEach((concept, conceptResults) -> {
                // An existing concept set is extended in place, so marks found by earlier windows
                // are kept.
                if (resultMap.containsKey(concept)) {
                    resultMap.get(concept).addAll(getMarkResults(textCodes, concept, conceptResults));
                } else {
                    resultMap.put(concept, getMarkResults(textCodes, concept, conceptResults));
                }
            });
        }
    }

    /**
     * Here start_index and end_index are global character indexes set by getPageAnalysisResult,
     * and the range is inclusive: start 5 and end 7 select list positions 5, 6 and 7, which hold
     * indexes 5 to 7 because buildLinkedList numbers characters by position.
     */
    private Set<MarkResult> getMarkResults(List<TextIndexModel> textCodes, String concept, Set<MarkResult> conceptResults) {
        return conceptResults.stream()
                .flatMap(markResultItem -> {
                    Integer start_index = markResultItem.getStart_index();
                    Integer end_index = markResultItem.getEnd_index();
                    // Results whose indexes were cleared, are negative, exceed the character count
                    // or are reversed give no marks.
                    if (start_index != null && end_index != null) {
                        if (start_index < 0 || end_index < 0) {
                            return Stream.empty();
                        }
                        if (start_index > textCodes.size() ||
                                end_index > textCodes.size()) {
                            return Stream.empty();
                        }
                        if (start_index > end_index) {
                            return Stream.empty();
                        }
                        // Each character in the range yields a MarkResult holding only the
                        // concept, its page id and the id of its source block, so characters from
                        // one block carry the same values.
                        return textCodes.stream().skip(start_index)
                                .limit(end_index - start_index+1)
                                .collect(Collectors.toList())
                                .stream()
                                .map(
                                        textIndexModel -> {
                                            MarkResult markResult = new MarkResult();
                                            markResult.setPageId(textIndexModel.getPageId().intValue());
                                            markResult.setConcept(concept);
                                            markResult.setId(textIndexModel.getId());
                                            return markResult;
                                        }
                                );
                    } else {
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toSet());
    }

    /**
     * 获取此页分析记录
     *
     * @param pageList 页码
     */
    private Map<String, Set<MarkResult>> getPageAnalysisResult(List<Integer> pageList, List<SemanticQuestionVo> questionVos, String excludeContent, List<PageLineContentModel> pageLineContentModels) {
        // Any exception in the window, from building the prompt to parsing the JSON, is printed
        // and rethrown as a RuntimeException, which ends the whole semanticAnalysis run instead of
        // skipping the window.
        try {
            //1.页内容处理
            String needAnalysisContent = processPage(pageList, pageLineContentModels);
            // An empty window or blank prompt text gives null, which insertResult treats as no
            // results.
            if (CollectionUtil.isEmpty(pageLineContentModels) || !StrUtil.isNotBlank(needAnalysisContent)) {
                return null;
            }

            //2.获取此页分析结果
            String question = buildQuestion(questionVos, needAnalysisContent, excludeContent);
            String aiResponse = sendMessageToAIAnalysis(question);
            // A blank model reply also gives null for this window.
            if (!StrUtil.isNotBlank(aiResponse)) {
                return null;
            }
            // The reply must be a JSON array of MarkResult objects; only concept, line and content
            // are read below, because the per-line start_index and end_index the model reports are
            // always overwritten with global indexes or null.
            List<MarkResult> markResults = JSONUtil.toList(aiResponse, MarkResult.class);
            // Highest line number in the window; the list is non-empty at this point, so get() has
            // a value, and it caps the widened search below.
            Integer maxLine = pageLineContentModels.stream().map(PageLineContentModel::getLineNumber).max(Integer::compareTo).get();
            //处理坐标信息
            markResults.forEach(markResult -> {
                String line = markResult.getLine();
                String concept = markResult.getConcept();
                String content = markResult.getContent();

                // A missing or non-numeric line value matches no line of the window.
                List<PageLineContentModel> list = pageLineContentModels.stream().filter(model -> NumberUtil.isInteger(line) && model.getLineNumber()==Integer.parseInt(line)).collect(Collectors.toList());
                // If the reply names no line of this window, its per-line indexes are cleared, so
                // getMarkResults drops the result.
                if (CollectionUtil.isNotEmpty(list)) {
                    // Line numbers are given once per document, so at most one line in the window
                    // has this number.
                    PageLineContentModel pageLineContentModel = list.get(0);
                    String lineContent = pageLineContentModel.getContent();
                    // Looks for the reported content inside the reported line; only the first
                    // occurrence is used.
                    List<int[]> matches = kmpFindPositions(lineContent, content);
                    List<TextIndexModel> textIndexModels = pageLineContentModel.getTextIndexModels();
                    if (CollectionUtil.isEmpty(matches)) {
                        int expectSize = Math.max(content.length()/lineContent.length() + 1,5);
                        //起始行
                        Integer firstLine = Integer.parseInt(line) - expectSize > 0 ? Integer.parseInt(line) - expectSize : 1;
                        Integer lastLine = Integer.parseInt(line) + expectSize > maxLine ? maxLine : Integer.parseInt(line) + expectSize;
                        StringBuilder sb = new StringBuilder();
                        List<TextIndexModel> textIndexModelList = new ArrayList<>();
                        // Nearby lines are joined with no separator in line-number order, and
                        // their character entries are collected in the same order, so an offset in
                        // sb is also an offset in textIndexModelList and a phrase spanning a line
                        // break can be found.
                        for (int i = firstLine; i <= lastLine; i++) {
                            final int idx = i;
                            List<PageLineContentModel> lineModels = pageLineContentModels.stream().filter(model -> model.getLineNumber() == idx).collect(Collectors.toList());
                            //行号不在当前分析的页内时跳过
                            if (CollectionUtil.isEmpty(lineModels)) {
                                continue;
                            }
                            PageLineContentModel nearbyLine = lineModels.get(0);
                            String nearbyLineContent = nearbyLine.getContent();
                            textIndexModelList.addAll(nearbyLine.getTextIndexModels());
                            sb.append(nearbyLineContent);
                        }
                        if (CollectionUtil.isNotEmpty(textIndexModelList)) {
                            List<int[]> nearbyMatches = kmpFindPositions(sb.toString(), content);
                            //未成功处理内容
                            if (CollectionUtil.isEmpty(nearbyMatches)) {
                                log.error("概念丢失 {}:未成功修正", concept);
                                markResult.setStart_index(null);
                                markResult.setEnd_index(null);
                            } else {
                                // The match end is exclusive, hence the -1: a match at [7, 12)
                                // marks the entries at positions 7 and 11 of the combined list.
                                TextIndexModel start = textIndexModelList.get(nearbyMatches.get(0)[0]);
                                TextIndexModel end = textIndexModelList.get(nearbyMatches.get(0)[1] - 1);
                                markResult.setStart_index(start.getIndex());
                                markResult.setEnd_index(end.getIndex());
                            }
                            // This return ends only the current forEach step, and the next result
                            // is processed.
                            return;
                        }
                        log.error("概念丢失 {}:未成功修正", concept);
                        markResult.setStart_index(null);
                        markResult.setEnd_index(null);
                        return;
                    }
                    log.debug("concept:{} ,Postion line number:{},start_index:{},end_index:{},match_content:{},textCodeSize:{}", concept, line, matches.get(0)[0], matches.get(0)[1], content, textIndexModels.size());
                    // Same exclusive-end rule on the reported line alone: a match at [2, 6) takes
                    // that line's entries at positions 2 and 5.
                    TextIndexModel start = textIndexModels.get(matches.get(0)[0]);
                    TextIndexModel end = textIndexModels.get(matches.get(0)[1] - 1);
                    markResult.setStart_index(start.getIndex());
                    markResult.setEnd_index(end.getIndex());
                } else {
                    markResult.setStart_index(null);
                    markResult.setEnd_index(null);
                }
            });
            //3.分析结果写入结果集
            return markResults.stream()
                    .collect(Collectors.groupingBy(MarkResult::getConcept
                            , Collectors.toSet()));

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("AI分析发生错误");
        }
    }


    /**
     * Returns every occurrence of pattern in text as {start, endExclusive}, overlapping ones
     * included, scanning the text once with the Knuth-Morris-Pratt failure table: text "aaa" with
     * pattern "aa" gives [0,2] and [1,3]. An empty pattern gives an empty list.
     */
    public static List<int[]> kmpFindPositions(String text, String pattern) {
        List<int[]> matches = new ArrayList<>();
        if (pattern.isEmpty()) return matches;
        int[] lps = computeLPSArray(pattern);
        int M = pattern.length();
        int N = text.length();
        int i = 0; // text的索引
        int j = 0; // pattern的索引
        while (i < N) {
            // A match moves both indexes forward; the checks below then look at the next text
            // character.
            if (j < M && pattern.charAt(j) == text.charAt(i)) {
                i++;
                j++;
            }
            // 找到完全匹配时
            if (j == M) {
                matches.add(new int[]{i - j, i}); // 匹配的起始索引和结束索引（不含）
                // After a full match j falls back to the longest border instead of 0, which is
                // what lets overlapping matches be found.
                j = lps[j - 1]; // 继续寻找下一个匹配
            } else if (i < N && (j == 0 || pattern.charAt(j) != text.charAt(i))) {
                // 不匹配时，调整j的如下步骤
                if (j != 0) {
                    // After a partial match, a mismatch moves j back by the table while i stays
                    // put, so the same text character is compared again; i moves on only when j is
                    // 0.
                    j = lps[j - 1];
                } else {
                    i++;
                }
            }
        }
        return matches;
    }

    // 计算部分匹配表(lps)
    private static int[] computeLPSArray(String pattern) {
        // lps[i] is the length of the longest proper prefix of pattern[0..i] that is also its
        // suffix: for "abab" the table is [0, 0, 1, 2], and lps[0] stays 0.
        int M = pattern.length();
        int[] lps = new int[M];
        int len = 0; // length of the previous longest prefix suffix
        int i = 1;
        while (i < M) {
            if (pattern.charAt(i) == pattern.charAt(len)) {
                len++;
                lps[i] = len;
                i++;
            } else {
                if (len != 0) {
                    // Falls back to the next shorter border without moving i, so the same
                    // character is tested against a shorter prefix.
                    len = lps[len - 1];
                } else {
                    lps[i] = 0;
                    i++;
                }
            }
        }
        return lps;
    }

    public static void main(String[] args) {
    }

    //将分析页对应的内容做组合
    private String processPage(List<Integer> pageList, List<PageLineContentModel> pageLineContentModels) {
        //1.页码排序
        pageList.sort(Comparator.comparing(Integer::intValue));
        //2.文本拼接
        StringBuilder sb = new StringBuilder();
        // Writes a header line for each window page in ascending order, then that page's lines as
        // "number:content": pages [1, 2] with three lines give 第1页, 1:..., 2:..., 第2页, 3:..., each
        // on its own line.
        pageList.forEach(i -> {
            sb.append("第" + i + "页" + "\n");
            pageLineContentModels.stream().filter(model -> model.getPageNumber().intValue() == i.intValue())
                    .collect(Collectors.toList())
                    .forEach(lineModel -> {
                        sb.append(lineModel.getLineNumber()).append(":").append(lineModel.getContent()).append("\n");
                    });
        });
        // Drops the final newline; when pageList has at least one page the builder can't be empty,
        // since each page adds its header.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * 文档数据块处理为字符链表
     */
    private synchronized ArrayList<TextIndexModel> buildLinkedList(ConcurrentSkipListSet<OFDElementBlock> concurrentSkipListSet) {
        //1.初始化链表
        ArrayList<TextIndexModel> textCodes = new ArrayList<>();
        //2.初始化文本索引
        Integer index = 0;
        //3.生成链表结构
        if (CollectionUtil.isNotEmpty(concurrentSkipListSet)) {
            // Blocks are taken in the skip-list set's iteration order, which sets each character's
            // global index and so the order of the text across the document.
            for (OFDElementBlock text : concurrentSkipListSet) {
                String txt = text.getTxt();
                Double x = text.getX();
                Double y = text.getY();
                List<Float> deltaX = text.getDeltaX();
                List<Float> deltaY = text.getDeltaY();
                double currentX = 0;
                double currentY = 0;
                // Blank blocks add no characters and use up no indexes.
                if (StrUtil.isNotBlank(txt)) {
                    // toCharArray splits the text into UTF-16 units, so a character outside the
                    // Basic Multilingual Plane becomes two entries with two indexes.
                    char[] charArray = txt.toCharArray();
                    int length = charArray.length;
                    // deltaX[i] is the gap between characters i and i+1, so character i is placed
                    // at the block origin plus deltaX[0..i-1], and the same rule applies to y. For
                    // example, x=10 with deltaX=[2,3] puts the three characters at 10, 12 and 15.
                    // Characters past the end of the delta list keep the last position.
                    currentX = x + currentX;
                    currentY = y + currentY;
                    for (int i = 0; i < length; i++) {
                        char character = charArray[i];
                        if (deltaX != null && i > 0 && i - 1 < deltaX.size()) {
                            currentX += deltaX.get(i - 1);
                        }
                        if (deltaY != null && i > 0 && i - 1 < deltaY.size()) {
                            currentY += deltaY.get(i - 1);
                        }
                        // Each character records its block's page, page id, block id and font
                        // size, and its index is its position in the whole document.
                        textCodes.add(new TextIndexModel(index, text.getPageNumber().longValue(), String.valueOf(character), text.getPageId(), text.getId(), String.valueOf(currentX), String.valueOf(currentY), String.valueOf(text.getSize())));
                        index++;
                    }
                }
            }
        }
        //4.指令码从小到大排序
        textCodes.sort(Comparator.comparing(TextIndexModel::getIndex));
        log.info("textIndex Length : {}", textCodes.size());
        return textCodes;
    }

    public String buildQuestion(List<SemanticQuestionVo> questionVos, String needAnalysisContent, String excludeContent) {
        // A blank or null exclusion text becomes empty, so the prompt never contains "null" there.
        excludeContent = StrUtil.isNotBlank(excludeContent) ? excludeContent : "";
        // The fixed instructions ask the model to ignore headers repeated at the top of each page
        // and explain the "line:text" format that processPage produces.
        String question = "你是一个专业的信息提取助手。请严格遵循以下规则。你将从如下格式的结构化文本中，识别指定的语义概念，请处理以下从文档中提取的文本，部分文档因分页导致每页顶部都有重复的页面头（如标题、章节名、页码等），不固定长度，但会出现在每页的前几行。这些页面头与正文内容无关，且在每页开头重复出，注意每页的开头(如”第xx页“表示后面是新的页)，请识别这些重复的页面头，并在处理时忽略它们，只保留正文内容，按顺序合并成一个连续的文本输出，并输出它们在原始文本中的位置和内容。\n" +
                "\n" +
                "## 文本格式说明：\n" +
                "- 文本由多个行组成，每页开头会出现当前页码为第几页，其余格式为：\"行号:文字内容\"\n" +
                "- 你需要将所有行连成一体来看总体内容来分析其中的语义概念\n" +
                "\n" +
                "例如：\"1:你好 2:今天天气真好\"分别代表第一行的文字是“你好“，第二行的文字是”今天天气真好“\n" +
                "";
        String path = markConfig.getQuestionTemplatePath();
        // Each concept is listed as "- content", with its annotation on a note line after it when
        // one is set.
        String importantWords = questionVos.stream()
                .map(keyword -> StrUtil.isNotBlank(keyword.getAnno()) ? "- " + keyword.getContent() + "\n注:" + keyword.getAnno() + "\n" : "- " + keyword.getContent() + "\n")
                .collect(Collectors.joining(""));
        // The built prompt adds, in order, the exclusion text, the window text, the concept list,
        // the extraction rules and the JSON shape whose concept, line and content fields
        // getPageAnalysisResult reads back.
        question = question + excludeContent + "\n" +
                "## 文本\n" +
                needAnalysisContent + "\n" +
                "## 提取目标：\n" +
                "请识别与以下“语义概念”相关的文字短语\n" +
                importantWords + "\n" +
                "\n" +
                "## 提取要求：\n" +
                "1. 精确输出每个匹配概念的：完整的概念名称、行号、此行内的起始索引、此行内结束索引、原始内容。\n" +
                "2. 最小单位为单一行号(非范围)，如果匹配到文本内容占用多行的情况下，分别标出概念及所占的每一行的的行号以及内容在每一行内的准确索引的位置，提取内容不能超过行号内的内容。例如以下文本：4:2014年 5:5月20号，匹配到的内容为2014年5月20号,要分别标出4行的\"2014年\"和5行的\"5月20号\"\n" +
                "3. 如果匹配到概念，有多行输出，请逐一输出，不要合并，保证最小单元为一行。未匹配到的概念不要输出\n" +
                "4. 使用下方格式输出结果。\n" +
                "5. 必须保留原文中的空格、标点和大小写\n" +
                "6. 仅返回要求的json文本，要严格按照下面json格式输出，content中的内容中文字不要有换行!!!，保证json的准确性。不要额外解释。\n" +
                "7. 完整回答，不要提前结束。\n" +
                "\n" +
                "## 输出格式（JSON 数组）：\n" +
                "```json\n" +
                "[\n" +
                "  {\n" +
                "    \"concept\": \"完整的概念名称\",\n" +
                "    \"line\": \"单行行号,非范围行号\",\n" +
                "    \"start_index\": \"起始索引\",\n" +
                "    \"end_index\": \"结束索引\",\n" +
                "    \"content\": \" 提取内容\"\n" +
                "  }\n" +
                "]\n" +
                "\n";
        if (StrUtil.isNotBlank(path)) {
            // When a template path is set, the UTF-8 file replaces the built prompt. As in the
            // other strategies, its three %s are filled with the page text, the concept list and
            // the exclusions, in that order.
            question = String.format(FileUtil.readString(path, StandardCharsets.UTF_8), needAnalysisContent, importantWords, excludeContent);
        }
        return question;
    }
}
