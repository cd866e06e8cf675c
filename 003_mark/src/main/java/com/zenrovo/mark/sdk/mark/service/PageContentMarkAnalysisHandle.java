/*
 * Turns a document's text blocks into numbered characters, sends windows of pages to an AI model
 * with a prompt asking where given concepts occur, and maps each reply back to the page and
 * element ids that hold the matched characters. The characters are numbered once by
 * buildLinkedList and shared by every window, so an index in a reply points straight into that
 * list. The configured window size selects one request for the whole document or overlapping
 * windows of consecutive pages. Replies are grouped by concept and merged into one map that keeps
 * concepts in first-seen order.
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

@Component("pageContent")
public class PageContentMarkAnalysisHandle extends AbstractAIMarkAnalysisHandle {
    private static final Logger log = LoggerFactory.getLogger(PageContentMarkAnalysisHandle.class);
    /**
     * Supplies the page window size and the optional prompt template path.
     */
    @Autowired
    private MarkConfig markConfig;
    @Autowired
    private DeepSeekAI deepSeekAI;

    @Override
    String sendMessageToAIAnalysis(String content) {
        log.info("content：{}", content);

        String result = deepSeekAI.sendMessage(content);
        log.info("result:{}", result);
        try {
            result = JsonExtractor.extract(result);
        } catch (Exception e) {
            log.info("e:{}", e.getMessage());
        }

        log.info("result:{}",result);

        return result;
    }

    @Override
    public Map<String, Set<MarkResult>> processAnalysisFileContent(List<SemanticQuestionVo> semanticQuestionVos, String ignoreContent, OFDMetaInfo ofdMetaInfo, ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks) {
        Integer pageNumber = ofdMetaInfo.getNumberOfPages();
        Integer pageSize = markConfig.getAnalysisStrategy().getPageSize();


        log.info("concurrentSkipListSet:{}", ofdElementBlocks);
        return semanticAnalysis(pageNumber, semanticQuestionVos, ofdElementBlocks, pageSize, ignoreContent);
    }

    /**
     * Returns concept to marked elements; with no characters at all every window yields null and
     * the map stays empty.
     */
    private Map<String, Set<MarkResult>> semanticAnalysis(Integer pageNumber, List<SemanticQuestionVo> questionVos, ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks, Integer pageSize, String ignoreContent) {

        ArrayList<TextIndexModel> textCodes = buildLinkedList(ofdElementBlocks);
        log.info("textCodes length:{}", textCodes.size());
        Map<String, Set<MarkResult>> markResultMap = new LinkedHashMap<>();

        List<Integer> pageList = new ArrayList<>();
        //全量分析
        if (pageSize == -1) {
            for (int i = 1; i <= pageNumber; i++) {
                pageList.add(i);
            }
            Map<String, Set<MarkResult>> result = getPageAnalysisResult(pageList, questionVos, textCodes, ignoreContent);
            insertResult(markResultMap, result, textCodes);
        } else {
            //单页及多页分析
            pageSize = pageSize > pageNumber ? pageNumber : pageSize;

            // A size of 1 is widened to 2 when there are several pages, so each request also holds
            // the page before it.
            pageSize = (pageSize == 1 && pageNumber > 1) ? 2 : pageSize;
            for (int i = pageSize; i <= pageNumber; i++) {
                if (i < pageSize) {
                    continue;
                }
                // Builds the window ending at page i in descending order; with 5 pages and size 2
                // the windows are {2,1}, {3,2}, {4,3} and {5,4}, so neighbouring pages are each
                // seen twice.
                for (int j = i; j >= i - pageSize + 1; j--) {
                    pageList.add(j);
                }
                Map<String, Set<MarkResult>> result = getPageAnalysisResult(pageList, questionVos, textCodes, ignoreContent);
                insertResult(markResultMap, result, textCodes);
                // The same list is reused for every window, so it must be emptied before the next
                // one is filled.
                pageList.clear();
            }
        }
        return markResultMap;
    }

    /**
     * Skips a null or empty window result; otherwise adds the window's expanded marks to the
     * concept's existing set, or stores a new set for a concept seen for the first time.
     */
    private void insertResult(Map<String, Set<MarkResult>> map, Map<String, Set<MarkResult>> result, List<TextIndexModel> textCodes) {
        if (CollectionUtil.isNotEmpty(result)) {
            result.forEach((k, v) -> {
                if (map.containsKey(k)) {
                    map.get(k).addAll(getMarkResults(textCodes, k, v));
                } else {
                    map.put(k, getMarkResults(textCodes, k, v));
                }
            });
        }
    }

    /**
     * Expands each reply range into one MarkResult per character, carrying that character's page
     * id, element id and the concept key; characters of the same element give repeated ids.
     */
    private Set<MarkResult> getMarkResults(List<TextIndexModel> textCodes, String k, Set<MarkResult> v) {
        return v.stream().flatMap(markResult -> {

            Integer start_index = markResult.getStart_index();
            Integer end_index = markResult.getEnd_index();
            // A list position equals a character index because indexes run from 0 without gaps, so
            // start 3 and end 5 take positions 3, 4 and 5; an end below start gives a negative
            // limit and the stream throws.
            return textCodes.stream().skip(start_index).limit(end_index - start_index + 1).collect(Collectors.toList()).stream().map(ofdElementBlock -> {
                MarkResult result = new MarkResult();
                result.setPageId(ofdElementBlock.getPageId().intValue());
                result.setConcept(k);
                result.setId(ofdElementBlock.getId());
                return result;
            });
        }).collect(Collectors.toSet());
    }


    /**
     * Returns null when the window has no characters or the model reply is blank.
     */
    private Map<String, Set<MarkResult>> getPageAnalysisResult(List<Integer> pageList, List<SemanticQuestionVo> questionVos, ArrayList<TextIndexModel> textCodes, String ignoreContent) {
        String processPage = processPage(pageList, textCodes);
        log.info("send content:{}", processPage);
        if (StrUtil.isNotBlank(processPage)) {
            String question = sendMessageToAIAnalysis(buildQuestion(questionVos, processPage, ignoreContent));
            if (StrUtil.isNotBlank(question)) {
                // The reply must be a JSON array; Hutool converts the string start_index and
                // end_index values into the MarkResult fields.
                List<MarkResult> results = JSONUtil.toList(question, MarkResult.class);
                return results.stream().collect(Collectors.groupingBy(MarkResult::getConcept, Collectors.toSet()));
            }
        }
        return null;

    }

    /**
     * Renders a window's characters in index order as "index:char" pairs, e.g. indexes 7 and 8
     * holding a and b become "7:a,8:b"; returns null for an empty page list or a window without
     * text.
     */
    private String processPage(List<Integer> pageList, List<TextIndexModel> textCodes) {
        log.info("当前去的分析的ai页码数：{}", pageList);
        if (CollectionUtil.isNotEmpty(pageList)) {
            List<TextIndexModel> pageTextCodes = textCodes.stream().filter(e -> pageList.contains(e.getPageNumber().intValue())).sorted(Comparator.comparing(TextIndexModel::getIndex)).collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(pageTextCodes)) {
                StringBuilder sb = new StringBuilder();
                for (TextIndexModel textIndexModel : pageTextCodes) {
                    sb.append(textIndexModel.getIndex()).append(":").append(textIndexModel.getTxt()).append(",");
                }
                // Drops the trailing comma left by the loop.
                return sb.substring(0, sb.length() - 1);
            }
        }
        return null;
    }


    /**
     * Numbers every character of every block, in the set's iteration order, with one running index
     * starting at 0.
     */
    private synchronized ArrayList<TextIndexModel> buildLinkedList(ConcurrentSkipListSet<OFDElementBlock> concurrentSkipListSet) {
        ArrayList<TextIndexModel> textCodes = new ArrayList<>();
        Integer index = 0;
        if (CollectionUtil.isNotEmpty(concurrentSkipListSet)) {
            for (OFDElementBlock ofdElementBlock : concurrentSkipListSet) {
                log.info("ofdElementBlock:{}", JSONUtil.toJsonStr(ofdElementBlock));
                String txt = ofdElementBlock.getTxt();
                // Blank blocks add no entries and use no indexes, which keeps the numbering
                // gapless.
                if (StrUtil.isNotBlank(txt)) {
                    int length = txt.length();
                    // Works per UTF-16 char, so a character outside the Basic Multilingual Plane
                    // takes two indexes.
                    for (int i = 0; i < length; i++) {
                        char charAt = txt.charAt(i);
                        textCodes.add(new TextIndexModel(index, Long.valueOf(ofdElementBlock.getPageNumber()), String.valueOf(charAt), ofdElementBlock.getPageId(), ofdElementBlock.getId(), null, null, String.valueOf(ofdElementBlock.getSize())));
                        index++;
                    }
                }
            }
        }
        textCodes.sort(Comparator.comparing(TextIndexModel::getIndex));
        log.info("textIndex Length : {}", textCodes.size());
        return textCodes;
    }

    /**
     * Fills the prompt with the window text, a bullet per concept followed by its annotation line,
     * and the ignore list.
     */
    public String buildQuestion(List<SemanticQuestionVo> questionVoList, String needAnalysisContent, String ignoreContent) {
        String inputType = markConfig.getQuestionTemplatePath();

        String questions = questionVoList.stream().map(keyword -> "- " + keyword + "\n注:" + keyword.getAnno() + "\n").collect(Collectors.joining(""));

        String template = "以下是一段文本段落键值对的方式呈现key:value（key为坐标，value为内容）如下：\n\n%s\n\n你需要将value来连接起来作为整体的一句话来理解，根据以下概念提取相关的信息，并以 JSON 格式返回每个概念的准确内容。\n\n概念如下：\n%s\n" +
                "规则：\n" +
                "1. start_index 和 end_index：范围匹配到概念的短语的在文章中的开始坐标key和结束坐标key\n" +
                "2. 如果文本中多处出现对应的概念，不要合并，分别标注出来，concept可以用多个json对象列举出来。\n" +
                "3. 注意要用核对好每个字的对应的key。\n" +
                "4. **忽律内容**：不要提取出包含在忽略列表中的内容，忽略列表为：%s \n" +
                "5. 预期返回的格式应该如下：\n\n" +
                "[{\n" +
                "  \"concept\": \"匹配到的概念信息\",\n" +
                "  \"start_index\": \"匹配到的内容在文字段中起始字符key\",\n" +
                "  \"end_index\": \"匹配到的内容在文字段中的结束字符key\",\n" +
                "  \"content\": \"匹配的内容\",\n" +
                "}]\n。不要合并输出，没有匹配的概念不要输出，最简洁的方式输出。";
        if (StrUtil.isNotBlank(inputType)) {
            // A configured template file replaces the built-in one and is read as UTF-8. Its
            // format specifiers are filled with the page text, the concept list and
            // the ignore list, in that order.
            template = FileUtil.readString(inputType, StandardCharsets.UTF_8);
        }
        // The three %s specifiers are filled in order; a null ignoreContent is written as "null".
        return String.format(template, needAnalysisContent, questions, ignoreContent);
    }
}
