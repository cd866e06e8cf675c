/*
 * Asks a chat model to find concept values in a parsed OFD document and returns them grouped by
 * concept. processAnalysisFileContent reads the page-window size from configuration.
 * semanticAnalysis then either sends all pages at once or slides a window over them. For each
 * window, processPage serializes the matching text blocks as JSON and buildQuestion fills a prompt
 * with them. sendMessageToAIAnalysis then gets the reply and extracts its JSON. The reply is
 * parsed into MarkResult lists, grouped by concept and merged into one insertion-ordered map
 * across windows.
 */
package com.zenrovo.mark.sdk.mark.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenrovo.mark.sdk.mark.config.MarkConfig;
import com.zenrovo.mark.sdk.mark.model.MarkResult;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.OFDMetaInfo;
import com.zenrovo.mark.sdk.mark.model.SemanticQuestionVo;
import com.zenrovo.mark.sdk.mark.util.JsonExtractor;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "pageBlock")
public class PageBlockMarkAnalysisHandle extends AbstractAIMarkAnalysisHandle {

    private static final Logger log = LoggerFactory.getLogger(PageBlockMarkAnalysisHandle.class);


    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Supplies the window size and the optional prompt template path.
     */
    @Autowired
    private MarkConfig markConfig;

    @Autowired
    private DeepSeekAI deepSeekAI;

    @Override
    String sendMessageToAIAnalysis(String content) {
        log.info("content：{}",content);
        final String s = deepSeekAI.sendMessage(content);
        String json = s;
        // If extraction fails, the raw reply is returned as is and only the message is logged, so
        // the caller may get text that is not a JSON array.
        try {
            json = JsonExtractor.extract(s);
        }catch (Exception e){
            log.info("e:{}",e.getMessage());
        }
        log.info("result:{}",json);
        return json;
    }

    /**
     * The concept list fills the prompt's concept section and otherConcept its ignore list.
     */
    @Override
    public Map<String/*脱敏的概念*/, Set<MarkResult>> processAnalysisFileContent(List<SemanticQuestionVo> concepts, String otherConcept, OFDMetaInfo ofdMetaInfo, ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks) {
        return this.semanticAnalysis(ofdMetaInfo.getNumberOfPages(),
                concepts, ofdElementBlocks, markConfig.getAnalysisStrategy().getPageSize(), otherConcept);
    }

    /**
     * Returns a map from concept to the marks found for it; it is empty when no window yields a
     * result.
     */
    private Map<String/*脱敏的概念*/, Set<MarkResult>> semanticAnalysis(Integer numberOfPages,
                                                                       List<SemanticQuestionVo> concepts,
                                                                       ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks,
                                                                       Integer pageSize,
                                                                       String otherConcept) {
        Map<String, Set<MarkResult>> analysisResult = new LinkedHashMap<>();
        List<Integer> list = new ArrayList<>();
        // A size of -1 puts every page into one request, e.g. [1, 2, 3] for three pages.
        if(pageSize == -1){
            for (int j = 1; j <= numberOfPages; j++) {
                list.add(j);
            }
            this.insertResult(analysisResult,this.getPageAnalysisResult( list,concepts, ofdElementBlocks,otherConcept));
        }else{
            // A window larger than the document covers the whole document.
            if (pageSize > numberOfPages) {
                pageSize = numberOfPages;
            }
            // A size of 1 is raised to 2 when there is more than one page. With size 3 and 5 pages
            // the windows are [3,2,1], [4,3,2] and [5,4,3], and with size 5 and 3 pages the size
            // drops to 3, giving one window [3,2,1].
            pageSize = pageSize == 1 && numberOfPages > 1 ? 2 : pageSize;
            // The windows are pageSize consecutive pages and overlap by one step. With size 2 and
            // 4 pages they are [2,1], [3,2] and [4,3]. Inner pages are sent more than once, and
            // their results are merged.
            for (int j = pageSize; j <= numberOfPages; j++) {
                if(j >= pageSize){
                    list.clear();
                    for(int k = j; k >= j - pageSize + 1;k --){
                        list.add(k);
                    }
                }else{
                    continue;
                }
                this.insertResult(analysisResult,this.getPageAnalysisResult( list,concepts, ofdElementBlocks,otherConcept));
            }
            // The same list object is reused for every window and is only cleared afterwards.
            list.clear();
        }
        return analysisResult;
    }

    /**
     * A null or empty page result is skipped. Otherwise each concept's marks are added to the set
     * already stored for it, or that set itself is stored, so results from overlapping windows
     * accumulate under one key in first-seen order.
     */
    private void insertResult(Map<String, Set<MarkResult>> analysisResult,Map<String, Set<MarkResult>> pageAnalysisResult){
        if(CollectionUtil.isNotEmpty(pageAnalysisResult)){
            pageAnalysisResult.forEach((key,value) -> {
                if (analysisResult.containsKey(key)) {
                    analysisResult.get(key).addAll(value);
                }else{
                    analysisResult.put(key, value);
                }
            });
        }
    }


    /**
     * Returns null when the window has no text or the reply is blank; insertResult ignores that.
     */
    private Map<String, Set<MarkResult>> getPageAnalysisResult(List<Integer> pages,
                                                               List<SemanticQuestionVo> concepts,
                                                               ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks,
                                                               String otherConcept){
        String s = processPage( pages, ofdElementBlocks);
        if(StrUtil.isNotBlank(s)){
            String question = buildQuestion(concepts,s,otherConcept);
            String v = sendMessageToAIAnalysis(question);
            if(StrUtil.isNotBlank(v)){
                // The reply is parsed with a plain Gson, not the @Expose-only instance, so every
                // matching MarkResult field is read; a reply that is not a JSON array makes
                // fromJson throw out of semanticAnalysis.
                final List<MarkResult> markResults = new Gson().fromJson(v, new TypeToken<List<MarkResult>>() {

                }.getType());
                // Marks are grouped by their concept field into sets, which become the per-concept
                // values merged by insertResult.
                return markResults.stream().collect(Collectors.groupingBy(MarkResult::getConcept, Collectors.toSet()));
            }
        }
        return null;
    }

    /**
     * Returns the JSON array of blocks whose page number is in pages, in the set's page, Y, X
     * order, or null when nothing matches.
     */
    private String processPage(List<Integer> pages,ConcurrentSkipListSet<OFDElementBlock> ofdElementBlocks){
        log.info("pages:{},content {}",pages,gson.toJson(ofdElementBlocks));
        log.info("当前去的页码数：{}",pages);
        if(CollectionUtil.isNotEmpty(pages)){
            List<OFDElementBlock> ofdElementBlockList = ofdElementBlocks.stream()
                    .filter(ofdElementBlock -> pages.contains(ofdElementBlock.getPageNumber()))
                    .collect(Collectors.toList());
            if(CollectionUtil.isNotEmpty(ofdElementBlockList)){
                Type type = new TypeToken<List<OFDElementBlock>>(){}.getType();
                return gson.toJson(ofdElementBlockList,type);
            }
        }
        return null;
    }

    /**
     * Each concept is listed as "- " plus its toString() form, followed by a note line with its
     * annotation. The three %s receive the block JSON, the concept list and otherConcept in that
     * order; a null otherConcept is printed as the text "null".
     */
    public String buildQuestion(List<SemanticQuestionVo> semanticQuestionVo,
                                String content, String otherConcept) {
        // 构建 semanticQuestionVoList 字符串
        String semanticQuestionVoList = semanticQuestionVo.stream()
                .map(vo -> "- " + vo +"\n注:"+vo.getAnno()+"\n")
                .collect(Collectors.joining(""));

        // 待分析的文本块数组 JSON
        String jsonExample = content;

        // The built-in prompt contains no literal percent sign, so String.format changes only its
        // three %s slots.
        String template = "以下JSON数组是页面文字块：```json \n" +
                "%s" +
                "```" +
                "你需要根据以下概念，从给定的文本块数组中提取相关的信息，"
                +
                "并以 JSON 格式返回每个概念的准确内容。" +
                "概念如下" +
                "%s" +
                "规则：" +
                "1. **拼接文本的处理**：当某个概念的内容跨越多个文本块时，应该将这些文本块合并为一个完整的概念，并确保 `start_index` 和 `end_index` 表达出各部分在对应文本块中的准确字符位置。" +
                " 2. **start_index 和 end_index**：`start_index` 表示该概念在该文本块中的有效内容的起始字符位置，`end_index` 表示该概念在该文本块中的有效内容的结束字符位置。" +
                "3. **内容提取**：你需要从每个文本块中提取出最精确的概念内容。例如，如果文本块内容为 “一般纳税人，张”，则提取出 “张” 作为姓名的一部分，并正确计算其在文本块中的索引位置。跨文本块的概念也需要精确处理。" +
                "4. **忽律内容**：不要提取出包含在忽略列表中的内容，忽略列表为：" +
                "%s"+
                "5. 返回的格式应该如下：" +
                "```json" +
                "[{" +
                "  \"concept\": \"概念对应的内容\"," +
                "  \"id\": \"对象的id\"," +
                "  \"start_index\": \"内容在文字块中对象中文字的起始字符索引\"," +
                "  \"end_index\": \"该内容在对象中文字的结束字符索引\"," +
                "  \"content\": \"匹配的内容\"," +
                "  \"pageId\": \"所在页面的id\"" +
                "}]\n" +
                "``` \n" +
                "精准的列出匹配到每一个块，不要合并输出，没有匹配的概念不要输出，确保含有id字段和pageId字段，不需输出分析过程，只要分析的输出结果JSON,最简洁的方式输出。"
                ;
        // A blank or missing path keeps the built-in template; the file is read again on every
        // call.
        String questionTemplatePath = markConfig.getQuestionTemplatePath();
        if(StrUtil.isNotBlank(questionTemplatePath)){
            // A template file replaces the built-in one. It must keep three %s in the same order
            // and write a literal percent sign as %%, because String.format fills it. It is read
            // as UTF-8.
            template = FileUtil.readString(questionTemplatePath, StandardCharsets.UTF_8);
        }
        // 格式化模板字符串
        return String.format(
                template,
                jsonExample,
                semanticQuestionVoList,
                otherConcept
        );
    }

}
