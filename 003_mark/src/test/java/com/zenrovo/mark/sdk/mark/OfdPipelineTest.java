/*
 * Tests the OFD layer directly rather than through HTTP. Before each test, a two-line text file is
 * converted to an OFD with HTTPAgent. OFDParseEngine turns that file into a sorted set of element
 * blocks, which feed the analysis handlers looked up by bean name with questions built from
 * CustomTagConverter's leaves. OfdCustomTagUtil writes tag trees and annotations into copies of
 * the OFD and reads them back. JsonExtractor and OFDTextAnalyzer are also checked on plain inputs;
 * the shared MarkConfig bean is changed in one test and reset in a finally block.
 */
package com.zenrovo.mark.sdk.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yh.zenrovo.agent.HTTPAgent;
import com.zenrovo.mark.sdk.mark.config.MarkConfig;
import com.zenrovo.mark.sdk.mark.model.Annotation;
import com.zenrovo.mark.sdk.mark.model.CustomTagTreeNode;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.MarkResult;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.ObjectRef;
import com.zenrovo.mark.sdk.mark.model.SemanticQuestionVo;
import com.zenrovo.mark.sdk.mark.service.IMarkAnalysisHandle;
import com.zenrovo.mark.sdk.mark.service.OFDParseEngine;
import com.zenrovo.mark.sdk.mark.util.CustomTagConverter;
import com.zenrovo.mark.sdk.mark.util.JsonExtractor;
import com.zenrovo.mark.sdk.mark.util.OFDMetaInfoReader;
import com.zenrovo.mark.sdk.mark.util.OFDTextAnalyzer;
import com.zenrovo.mark.sdk.mark.util.OfdCustomTagUtil;
import com.zenrovo.mark.sdk.mark.util.OfdZipUtil;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The OFD pipeline under marking: conversion, parsing, the four analysis strategies and the
 * custom tags written into the OFD, and OFDTextAnalyzer.
 */
class OfdPipelineTest extends MarkTestBase {

    /**
     * A new temporary directory for each test holds the source text, its OFD and every written
     * copy.
     */
    @TempDir
    Path dir;

    /**
     * Spring fills this map keyed by bean name; the tests look up "pageContent", "pageLine",
     * "pagePosition" and "pageBlock".
     */
    @Autowired
    private Map<String, IMarkAnalysisHandle> handlers;

    /**
     * A shared bean, so any setting changed here stays in force for later tests unless it is
     * reset.
     */
    @Autowired
    private MarkConfig markConfig;

    /**
     * Path of the OFD converted from record.txt, rebuilt before every test.
     */
    private String ofd;

    @BeforeEach
    void ofdFromText() throws Exception {
        Path text = Files.write(dir.resolve("record.txt"), "患者姓名：张三\n诊断结果：高血压\n".getBytes(StandardCharsets.UTF_8));
        ofd = dir.resolve("record.ofd").toString();
        try (OutputStream out = Files.newOutputStream(Path.of(ofd))) {
            // HTTPAgent converts the text file into an OFD package written to the stream, one text
            // object per line, as the first-block assertion below relies on.
            new HTTPAgent(null).officesToOFD(Collections.singletonList(text.toFile()), out);
        }
    }

    /**
     * One question per leaf of the tree, in collectLeafNodes order, whose content is the leaf's
     * node name.
     */
    private static List<SemanticQuestionVo> questions(CustomTagTreeNode tree) {
        return CustomTagConverter.collectLeafNodes(tree).stream().map(leaf -> {
            SemanticQuestionVo vo = new SemanticQuestionVo();
            vo.setContent(leaf.getNodeName());
            return vo;
        }).collect(Collectors.toList());
    }

    @Test
    void eachStrategyMarksTheConcepts() throws Exception {
        defaultModelAtStandIn(admin());
        // The blocks come back in a sorted set, so first() is the first line of the record.
        ConcurrentSkipListSet<OFDElementBlock> blocks = new OFDParseEngine().parseOfd(ofd);
        assertEquals("患者姓名：张三", blocks.first().getTxt());
        CustomTagTreeNode tree = CustomTagConverter.parseTagTree(SemanticTreeJobsTest.TREE);
        // a question template is filled with the text, the concepts and the exclusions; a window
        // wider than the document covers all of it
        String template = Files.write(dir.resolve("template.txt"),
                "文本：\n```json\n%s\n```\n概念：\n%s\n忽略：%s\n".getBytes(StandardCharsets.UTF_8)).toString();
        try {
            // A null template path stands for the built-in question, so 2 templates × 2 page sizes
            // × 4 strategies give 16 analysis runs.
            for (String templatePath : new String[]{null, template}) {
                for (int pageSize : new int[]{1, 3}) {
                    markConfig.setQuestionTemplatePath(templatePath);
                    markConfig.getAnalysisStrategy().setPageSize(pageSize);
                    for (String strategy : new String[]{"pageContent", "pageLine", "pagePosition", "pageBlock"}) {
                        Map<String, Set<MarkResult>> marks = handlers.get(strategy).processAnalysisFileContent(
                                questions(tree), null, OFDMetaInfoReader.readMetaInfo(ofd), blocks);
                        String what = strategy + " " + templatePath + " " + pageSize;
                        // Every run must find exactly the two concepts, with "患者姓名" pointing at
                        // the first block's id.
                        assertEquals(Set.of("患者姓名", "诊断结果"), marks.keySet(), what);
                        assertEquals(blocks.first().getId(), marks.get("患者姓名").iterator().next().getId(), what);
                    }
                }
            }
        } finally {
            // Restores the shared MarkConfig to a null template path and page size 1, so later
            // tests see those settings.
            markConfig.setQuestionTemplatePath(null);
            markConfig.getAnalysisStrategy().setPageSize(1);
        }
    }

    @Test
    void pageWithoutTextGivesNoMarks() throws Exception {
        defaultModelAtStandIn(admin());
        Path png = dir.resolve("scan.png");
        // A 40×40 image that is all black, so the double-layer OFD has no text to analyse and the
        // pageLine handler returns an empty map.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        String scan = dir.resolve("scan.ofd").toString();
        try (OutputStream out = Files.newOutputStream(Path.of(scan))) {
            new HTTPAgent(null).imagesToDoubleLayerOFD(Collections.singletonList(png.toFile()), out, 0, null, null);
        }
        ConcurrentSkipListSet<OFDElementBlock> blocks = new OFDParseEngine().parseOfd(scan);
        assertTrue(handlers.get("pageLine").processAnalysisFileContent(questions(CustomTagConverter.parseTagTree(SemanticTreeJobsTest.TREE)),
                null, OFDMetaInfoReader.readMetaInfo(scan), blocks).isEmpty());
    }

    @Test
    void customTagsWrittenAndReadBack() throws Exception {
        ConcurrentSkipListSet<OFDElementBlock> blocks = new OFDParseEngine().parseOfd(ofd);
        List<OFDElementBlock> list = new ArrayList<>(blocks);
        CustomTagTreeNode tree = CustomTagConverter.parseTagTree(SemanticTreeJobsTest.TREE);
        // Attributes on a tree node are kept: the first leaf carries its "ext" attribute.
        assertEquals("病人的名字", CustomTagConverter.collectLeafNodes(tree).get(0).getAttributes().getNamedItem("ext").getNodeValue());
        // Ties the two concepts to the first two parsed blocks, so flattenNodes lists their ids in
        // tree order.
        CustomTagConverter.findTreeNode(tree, "患者姓名").setObjectRefs(Collections.singletonList(
                new ObjectRef(list.get(0).getPageId() + "", list.get(0).getId())));
        CustomTagConverter.findTreeNode(tree, "诊断结果").setObjectRefs(Collections.singletonList(
                new ObjectRef(list.get(1).getPageId() + "", list.get(1).getId())));
        assertEquals(List.of(list.get(0).getId(), list.get(1).getId()), CustomTagConverter.flattenNodes(tree));

        String marked = dir.resolve("marked.ofd").toString();
        // Writes the tag tree named "tree" into a copy of the OFD; the source file keeps no tags,
        // as the empty read below shows.
        OfdCustomTagUtil.addCustomTagWithName(ofd, marked, "tree", tree);

        // Reads document 0, version 0; the tag's value is the id of the block it references, as a
        // string.
        List<CustomTagVo> tags = OfdCustomTagUtil.readCustomTagVos(marked, 0, 0);
        CustomTagVo name = CustomTagVo.findCustomTagVoByName(tags.get(0), "患者姓名").getCustomTags().get(0);
        assertEquals(String.valueOf(list.get(0).getId()), name.getVal());
        assertTrue(OfdCustomTagUtil.readCustomTagXmls(ofd, 0, 0).isEmpty());
        String rendered = OfdCustomTagUtil.readCustomTagXmls(marked, 0, 0).get(0);
        assertTrue(rendered.contains("<患者姓名>"), rendered);
        // the referenced text objects are masked in the marked file
        assertTrue(new OFDParseEngine().parseOfd(marked).first().getTxt().startsWith("*"));

        // an annotation chosen by the user is written with its tag reference
        String tagXml = "<ofd:病历 xmlns:ofd=\"http://www.ofdspec.org/2016\"><患者姓名>"
                + "<ObjectRef PageRef=\"" + list.get(0).getPageId() + "\" Type=\"Path\" CreateBy=\"user\">tmp-1</ObjectRef></患者姓名></ofd:病历>";
        // The tmpId matches the text "tmp-1" of the ObjectRef, which is how embedCustomTags ties
        // the tag to the annotation it adds.
        Annotation annotation = new Annotation();
        annotation.setTmpId("tmp-1");
        annotation.setPageId(list.get(0).getPageId());
        annotation.setType("Path");
        Annotation.Appearance appearance = new Annotation.Appearance();
        // The appearance holds one path block with a boundary, abbreviated drawing data and a red
        // stroke color.
        appearance.setBoundary("10 10 50 8");
        Annotation.Appearance.PageBlock block = new Annotation.Appearance.PageBlock();
        block.setBoundary("0 0 50 8");
        block.setAbbreviatedData("M 0 0 L 50 0 L 50 8 C");
        block.setStrokeColor("255 0 0");
        appearance.setTextObjectOrPathObjectOrImageObject(Collections.singletonList(block));
        annotation.setAppearance(appearance);
        String edited = dir.resolve("edited.ofd").toString();
        // Embeds into the already tagged copy, writing a third file.
        OfdCustomTagUtil.embedCustomTags(marked, edited, 0, 0, "tree", Collections.singletonList(tagXml), Collections.singletonList(annotation));

        // Unzips to a map from entry path to bytes; each page's annotations sit at
        // Doc_0/Pages/Page_<id>/Annotation.xml.
        Map<String, byte[]> entries = OfdZipUtil.unzip(Files.readAllBytes(Path.of(edited)));
        String pageAnnotations = new String(entries.get("Doc_0/Pages/Page_" + list.get(0).getPageId() + "/Annotation.xml"), StandardCharsets.UTF_8);
        assertTrue(pageAnnotations.contains("<Annot") && pageAnnotations.contains("M 0 0 L 50 0 L 50 8 C"), pageAnnotations);
        CustomTagVo ref = CustomTagVo.findCustomTagVoByName(OfdCustomTagUtil.readCustomTagVos(edited, 0, 0).get(0), "患者姓名").getCustomTags().get(0);
        assertEquals("Path", ref.getType());
        // The tag's value equals the new Annot's ID, so "tmp-1" was replaced by a real object id,
        // and the tag's type is "Path".
        assertTrue(pageAnnotations.contains("ID=\"" + ref.getVal() + "\""), ref.getVal() + " " + pageAnnotations);

        // into a file with no tags yet: the tag names the new Annot, whose ID is counted in MaxUnitID
        String fresh = dir.resolve("fresh.ofd").toString();
        // Repeats the embedding on the untagged original.
        OfdCustomTagUtil.embedCustomTags(ofd, fresh, 0, 0, "tree", Collections.singletonList(tagXml), Collections.singletonList(annotation));
        entries = OfdZipUtil.unzip(Files.readAllBytes(Path.of(fresh)));
        ref = CustomTagVo.findCustomTagVoByName(OfdCustomTagUtil.readCustomTagVos(fresh, 0, 0).get(0), "患者姓名").getCustomTags().get(0);
        pageAnnotations = new String(entries.get("Doc_0/Pages/Page_" + list.get(0).getPageId() + "/Annotation.xml"), StandardCharsets.UTF_8);
        assertTrue(pageAnnotations.contains("ID=\"" + ref.getVal() + "\""), ref.getVal() + " " + pageAnnotations);
        String document = new String(entries.get("Doc_0/Document.xml"), StandardCharsets.UTF_8);
        // The regex keeps the digits that follow "MaxUnitID>" in Document.xml.
        String maxUnitId = document.replaceAll("(?s).*MaxUnitID>(\\d+)<.*", "$1");
        // The document's MaxUnitID must be at least the new Annot's ID.
        assertTrue(Long.parseLong(maxUnitId) >= Long.parseLong(ref.getVal()), maxUnitId + " " + ref.getVal());
        // A source file that does not exist makes embedding throw a RuntimeException, here with
        // null annotations.
        assertThrows(RuntimeException.class, () -> OfdCustomTagUtil.embedCustomTags(dir.resolve("none.ofd").toString(), fresh,
                0, 0, "tree", Collections.singletonList(tagXml), null));
    }

    @Test
    void jsonArrayFoundInAFencedReplyWithReasoning() {
        // The reasoning inside the think block holds its own brackets, but the extractor must
        // return only the array from the fenced JSON block.
        String reply = "<think>先找姓名 [不是答案]</think>结果如下：\n```json\n[{\"concept\":\"患者姓名\"}]\n```\n以上。";
        assertEquals("[{\"concept\":\"患者姓名\"}]", JsonExtractor.extract(reply));
        // With no fence at all, a bare [] after the text is still found.
        assertEquals("[]", JsonExtractor.extract("没有找到：[]"));
    }

    @Test
    void textAnalyzerMainPrintsItsLines() {
        // With no arguments, main prints its own sample; the expected lines show words split over
        // two lines joined with no space between them.
        String text = printedBy(() -> OFDTextAnalyzer.main(new String[0]));
        assertTrue(text.contains("行 1: This is a"), text);
        assertTrue(text.contains("句子 3: This sentencecontinues here."), text);

        // characters of one slanted line, in any order, make one line in x order
        List<OFDTextAnalyzer.CharInfo> slanted = new ArrayList<>();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            // Each character is 5 units to the right of the previous one and 0.5 lower, at size
            // 12: over 40 characters y falls from 100 to 80.5, yet all of them must form one line;
            // the letters run a to z, then a to n.
            slanted.add(new OFDTextAnalyzer.CharInfo(5 * i, 100 - 0.5 * i, 12, String.valueOf((char) ('a' + i % 26))));
            expected.append((char) ('a' + i % 26));
        }
        // A fixed seed makes the shuffled order the same on every run.
        Collections.shuffle(slanted, new Random(1));
        // analyze must group the characters into one line and order them by x, which restores the
        // original letter sequence.
        List<OFDTextAnalyzer.TextLine> lines = OFDTextAnalyzer.analyze(slanted).getLines();
        assertEquals(1, lines.size());
        assertEquals(expected.toString(), lines.get(0).getContent());
    }
}
