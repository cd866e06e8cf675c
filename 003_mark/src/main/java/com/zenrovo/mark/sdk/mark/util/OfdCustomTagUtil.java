/*
 * Edits and reads semantic tag data stored inside OFD packages, which are zip archives of XML
 * entries. Each write path unzips the source into a map from entry path to bytes, parses OFD.xml
 * and a document root, edits the CustomTags index, the tag files and the page content or
 * annotation files inside that map, then zips the whole map to the output path in a single write.
 * The document root's CommonData/MaxUnitID seeds an AtomicInteger that is passed through the
 * helpers; every new Layer, Annot and PathObject takes the next value, and the last value is
 * written back before saving. updateCustomTagInOfd merges a new tag tree with an existing tag file
 * and replaces the characters of matched text objects, while embedCustomTags writes tag files from
 * XML strings and reconciles page annotation files with a list of Annotation objects. The read
 * methods resolve the root for a document and version index and turn each listed tag file into a
 * CustomTagVo or a flattened XML string.
 */
package com.zenrovo.mark.sdk.mark.util;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.collect.Lists;
import com.zenrovo.mark.sdk.mark.model.Annotation;
import com.zenrovo.mark.sdk.mark.model.CustomTagTreeNode;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.ObjectRef;
import com.zenrovo.mark.sdk.mark.service.OFDParseEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * All members are static and no state is kept between calls. Each write method reads the whole
 * source package into memory before it writes the output file, so a failure during processing
 * leaves the output path untouched.
 */
public class OfdCustomTagUtil {

    private static final Logger log = LoggerFactory.getLogger(OfdCustomTagUtil.class);
    /**
     * 语义消息存根文件名
     */
    private static final String customTagsFileName = "CustomTags.xml";
    /**
     * 语义消息文件存放目录
     */
    private static final String customTagDirPrefix = "CustomTag/";
    private static final String annotationsFileName = "Annotations.xml";
    /**
     * Page annotation file pattern filled with the numeric page id, e.g. page 12 gives
     * "Pages/Page_12/Annotation.xml", later resolved against the document root path.
     */
    private static final String pageAnnotationPathFormat = "Pages/Page_%d/Annotation.xml";
    /**
     * Page entries in Annotations.xml are matched by this element name together with the PageID
     * attribute below.
     */
    private static final String pageElementName = "Page";
    private static final String pageIdAttributeName = "PageID";

    /**
     * 插入一个语义消息
     *
     * @param ofdPath  源文件路径
     * @param outPath  输出路径
     * @param treeNode 语义消息结构树
     */
    public static void addCustomTag(String ofdPath, String outPath, CustomTagTreeNode treeNode){
        // A hutool simple UUID gives a fresh file name, so updateCustomTagInOfd normally finds no
        // index entry with this FileLoc and takes its insert branch instead of merging.
        String customTagFileName = IdUtil.fastSimpleUUID();
        updateCustomTagInOfd(ofdPath, outPath, customTagsFileName, customTagDirPrefix+customTagFileName+".xml", treeNode);
    }

    /**
     * 插入一个语义消息
     *
     * @param ofdPath  源文件路径
     * @param outPath  输出路径
     * @param tagName  语义消息文件名
     * @param treeNode 语义消息结构树
     */
    public static void addCustomTagWithName(String ofdPath, String outPath, String tagName, CustomTagTreeNode treeNode){
        // Reusing a tagName that is already listed in the index makes updateCustomTagInOfd merge
        // with that file, keeping the refs marked as user-made.
        updateCustomTagInOfd(ofdPath, outPath, customTagsFileName, customTagDirPrefix+tagName+".xml", treeNode);
    }


    /**
     * Loads every page listed under Pages, replaces the text of TextObjects whose IDs are both in
     * pathList and among the parsed blocks, and stores each page back in entries under its
     * resolved path. Page paths are resolved against baseTagPath, the document root's folder, so
     * callers must pass that folder and not the root file path. Any failure, including a missing
     * page entry, is rethrown unchecked.
     */
    private static void replaceTextObjects(Map<String, byte[]> entries, String baseTagPath, AtomicInteger maxId, List<Element> pageElements, List<Long> pathList, List<OFDElementBlock> pathBlocks) {
       List<OFDElementBlock> matchedBlocks = filterBlocksByIds(pathList, pathBlocks);
       // When no parsed block has a requested ID, no page is loaded, so no Content or Layer is
       // added and no ID is taken from maxId.
       if (CollectionUtil.isEmpty(matchedBlocks)) {
           return;
       }
        try {
            for (int i = 0; i < pageElements.size(); i++) {
                // Loading may add a Content element with a new Layer and consume one ID from maxId
                // for each page that lacked Content.
                Document pageDocument = loadPageDocument(entries, baseTagPath, maxId, pageElements, i);
                String pagePath = XmlDocUtil.resolveLoc(baseTagPath, pageElements.get(i).attributeValue("BaseLoc"));
                Element pageRoot = pageDocument.getRootElement();
                replaceGlyphText(pageRoot.elements(), matchedBlocks);
                // Every page is serialized again and stored, whether or not any text in it was
                // replaced.
                entries.put(pagePath, pageDocument.asXML().getBytes("UTF-8"));
            }
        }  catch (Exception e) {
          throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the blocks whose id appears in ids, in the order of pathBlocks; contains on a List is
     * a linear scan per block.
     */
    private static List<OFDElementBlock> filterBlocksByIds(List<Long> ids, List<OFDElementBlock> pathBlocks) {
        return pathBlocks.stream()
                .filter(block -> ids.contains(block.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Walks the element tree depth first. A TextObject is handled and not descended into, while
     * any other element recurses into its children. For a TextObject whose numeric ID matches a
     * block, each TextCode whose text equals a block's txt has every character replaced, and the
     * CGTransform at the same position has the matching glyph tokens set to the replacement glyph.
     */
    private static void replaceGlyphText(List<Element> nodes, List<OFDElementBlock> blocks) {
        nodes.forEach(n -> {
            if ("TextObject".equals(n.getName())) {
                Attribute id = n.attribute("ID");
                // TextObjects without an ID are skipped; an ID that is not a decimal number makes
                // Long.valueOf throw.
                if (!Objects.nonNull(id)) return;
                Long textObjectId = Long.valueOf(id.getValue());
                List<OFDElementBlock> graphList = blocks.stream().filter(g -> ObjectUtils.nullSafeEquals(g.getId(), textObjectId)).collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(graphList)) {
                    List<Element> textCodedList = n.elements("TextCode");
                    List<Element> cgTransForms = n.elements("CGTransform");
                    // Blocks of this object are keyed by their text, so a TextCode is matched only
                    // when its whole text equals a block's txt.
                    Map<String, List<OFDElementBlock>> txtGraphMap = graphList.stream().collect(Collectors.groupingBy(OFDElementBlock::getTxt));
                    //默认替换字符
                    int replacementChar = 42;
                    //替换后的字形
                    String replacementGlyph = "0";
                    if (!ObjectUtils.isEmpty(textCodedList)) {
                        // TextCode and CGTransform elements are paired by position: the i-th
                        // TextCode uses the i-th CGTransform when there is one.
                        for (int i = 0; i < textCodedList.size(); i++) {
                            String txt = textCodedList.get(i).getText();
                            Element cgTransFormNode = null;
                            if (CollectionUtil.isNotEmpty(cgTransForms) && cgTransForms.size() > i) {
                                cgTransFormNode = cgTransForms.get(i);
                            }
                            // A TextCode whose text matches no block of this object is left
                            // unchanged, as is its glyph list.
                            List<OFDElementBlock> elementBlocks = txtGraphMap.get(txt);
                            if (!ObjectUtils.isEmpty(elementBlocks)) {
                                // blockTxt equals txt because txt was the lookup key, so the map
                                // holds one entry for each character position of the TextCode and
                                // every position gets replaced.
                                String blockTxt = elementBlocks.get(0).getTxt();
                                Map<Integer, Character> charIndexMap = new HashMap<>();
                                for (int j = 0; j < blockTxt.length(); j++) {
                                    charIndexMap.put(j, blockTxt.charAt(j));
                                }
                                // Each position k is overwritten with the replacement character,
                                // so the text keeps its length; e.g. a four-character TextCode
                                // becomes four replacement characters.
                                StringBuffer sb = new StringBuffer(txt);
                                charIndexMap.forEach((k, v) -> {
                                    sb.setCharAt(k, (char) replacementChar);
                                });
                                String replacedText = sb.toString();
                                //替换CgTransfrom
                                if (Objects.nonNull(cgTransFormNode)) {
                                    List<Element> glyphsNodes = cgTransFormNode.elements("Glyphs");
                                    // Glyph indices are split on single spaces into a mutable list
                                    // so set can be used; position k of the text maps to glyph
                                    // token k, e.g. "5 9 14 3" for four characters becomes "0 0 0
                                    // 0". Fewer tokens than characters makes set throw.
                                    ArrayList<String> strings = Lists.newArrayList(glyphsNodes.get(0).getText().split(" "));
                                    charIndexMap.forEach((k, v) -> {
                                        strings.set(k, replacementGlyph);
                                    });
                                    String replaceWithGlyphsAfter = StrUtil.join(" ", strings);
                                    glyphsNodes.get(0).setText(replaceWithGlyphsAfter);
                                    log.debug("handle  before,after replace,glyphs {},{},{}", txt, replacedText, replaceWithGlyphsAfter);
                                }
                                // The TextCode text is set last, after the glyphs, and only for
                                // matched entries.
                                textCodedList.get(i).setText(replacedText);
                            }
                        }
                    }
                }
            } else {
                List<Element> child = n.elements();
                if (CollectionUtil.isNotEmpty(child)) {
                    replaceGlyphText(child, blocks);
                }
            }
        });
    }

    /**
     * Returns the parsed page at currentIndex, resolved from its BaseLoc against baseTagPath. When
     * the page root has no Content, a Content with one Layer is added, the Layer takes the next ID
     * from maxId, and the changed bytes are stored in entries at once, so the structure persists
     * even if the caller does not store the page. The caller must later write maxId back to
     * MaxUnitID.
     */
    public static Document loadPageDocument(Map<String, byte[]> entries, String baseTagPath, AtomicInteger maxId, List<Element> pageElements, int currentIndex) throws Exception {
        // Valid indexes run from 0 to size - 1; with three pages, index 3 fails with a message
        // naming 2 as the largest index.
        if (currentIndex > pageElements.size() - 1) {
            throw new RuntimeException("参数传递有误，当前文档的最大页面索引【" + (pageElements.size() - 1) + "】，目标索引【" + currentIndex + "】！");
        }
        String pagePath = XmlDocUtil.resolveLoc(baseTagPath, pageElements.get(currentIndex).attributeValue("BaseLoc"));
        byte[] pageDocBytes = entries.get(pagePath);
        if (null == pageDocBytes) {
            throw new RuntimeException("OFD文件结构不符合标准，未找到页面，索引[" + currentIndex + "]");
        }
        Document document = XmlDocUtil.parseXml(new String(pageDocBytes, "UTF-8"));
        Element content = document.getRootElement().element("Content");
        if (null == content) {
            // 创建内容标签
            content = XmlDocUtil.createElement("Content");
            // 创建图层标签
            Element layerElement = XmlDocUtil.createElement("Layer");
            // incrementAndGet gives the previous maximum plus one, e.g. MaxUnitID 120 produces
            // Layer ID 121 and leaves the counter at 121.
            layerElement.addAttribute("ID", maxId.incrementAndGet() + "");
            // 排列内容
            content.add(layerElement);
            document.getRootElement().add(content);
            entries.put(pagePath, document.asXML().getBytes("UTF-8"));
        }
        return document;
    }

    /**
     * 语义消息嵌入
     *
     * @param ofdPath        源文件路径
     * @param outPutFilePath 输出文件路径
     * @param documentIndex  文档索引
     * @param versionIndex   版本索引
     * @param semanticTagName 语义消息名称
     * @param semanticTagXmls 语义消息xml
     * @param annotations    注释列表
     */
    public static void embedCustomTags(String ofdPath, String outPutFilePath, Integer documentIndex, Integer versionIndex, String semanticTagName, List<String> semanticTagXmls, List<Annotation> annotations) {
        // Reads the package, writes one tag file per XML string, syncs page annotations for each,
        // and writes a new package to outPutFilePath. Any failure reaches the caller as an
        // unchecked exception, and no file is written when a step fails before the write.
        try {
            //1 读取OFD解析文件
            Map<String, byte[]> entries = OfdZipUtil.unzip(Files.readAllBytes(Paths.get(ofdPath)));
            //2 读取ofd
            byte[] ofdBytes = entries.get("OFD.xml");
            // OFD.xml is decoded and parsed here, but the document root is located again by
            // reading the source file through resolveDocRootPath.
            String ofdRefData = new String(ofdBytes, StandardCharsets.UTF_8);
            Document ofdRoot = XmlDocUtil.parseXml(ofdRefData);
            // The root is chosen by document index and, when the document has a Versions element,
            // by the version whose ID matches versionIndex.
            String docRootPath = OfdCustomTagUtil.resolveDocRootPath(documentIndex, versionIndex, ofdPath);
            //3 新增语义消息
            byte[] docRootCnt = entries.get(docRootPath);
            Document docRootDom = XmlDocUtil.parseXml(new String(docRootCnt, StandardCharsets.UTF_8));
            Namespace namespace = new Namespace("ofd", "http://www.ofdspec.org/2016");
            // Whether the root already has a CustomTags element decides between updating the
            // listed index and creating a new index file.
            Element docCustomTagsNode = docRootDom.getRootElement().element("CustomTags");
            final String semanticBasePath = parentDirectory(docRootPath);
            // The trimmed MaxUnitID text must be an integer; a missing CommonData or MaxUnitID, or
            // non-numeric text, throws and is reported by the catch below.
            AtomicInteger elementSeed = new AtomicInteger(Integer.parseInt(docRootDom.getRootElement().element("CommonData").element("MaxUnitID").getTextTrim()));

            if (Objects.nonNull(docCustomTagsNode)) {
                // The index location is resolved relative to the document root path, so both
                // relative and absolute FileLoc texts are handled by the path helper.
                String customTagsFilePath = OfdPathUtil.resolvePath(docCustomTagsNode.getText(), docRootPath);
                byte[] customTagRefBytes = entries.get(customTagsFilePath);
                Document customTagsDoc = XmlDocUtil.parseXml(new String(customTagRefBytes, StandardCharsets.UTF_8));
                for (int i = 0; i < semanticTagXmls.size(); i++) {
                    String semanticTreeContent = semanticTagXmls.get(i);
                    // The child list is fetched again on each pass because earlier passes may have
                    // appended CustomTag elements.
                    List<Element> fileLocNodeList = customTagsDoc.getRootElement().elements();
                    // Slot i reuses the i-th index child when it is a CustomTag, overwriting the
                    // file its FileLoc names; otherwise a new CustomTag named
                    // semanticTagName_i.xml is appended at the end. E.g. two existing entries,
                    // three XML strings and name "inv" overwrite the two listed files and add
                    // "CustomTag/inv_2.xml".
                    final String fileLoc = customTagDirPrefix + semanticTagName + "_" + i + ".xml";
                    String content;
                    if (fileLocNodeList.size() > i && fileLocNodeList.get(i).getName().equals("CustomTag")) {
                        content = fileLocNodeList.get(i).element("FileLoc").getText();
                    } else {
                        Element tag = XmlDocUtil.createElement("CustomTag");
                        Element fileLocTag = XmlDocUtil.createElement("FileLoc", fileLoc);
                        tag.add(fileLocTag);
                        customTagsDoc.getRootElement().add(tag);
                        content = fileLoc;
                    }
                    log.info("semanticTreeContent:【{}】", semanticTreeContent);
                    // The XML string is turned into a tag tree that the annotation sync below
                    // edits in place.
                    CustomTagVo customTagVo = CustomTagConverter.parseTagVo(semanticTreeContent);
                    log.info("handle before customTagTree：{}", JSONUtil.toJsonStr(customTagVo));
                    // The sync may add an Annotations element to docRootDom and store
                    // Annotations.xml in entries; later passes in this loop then find the element
                    // and take the existing-index path.
                    syncPageAnnotations(entries, docRootDom,docRootPath, customTagVo,annotations, elementSeed);
                    // Built after the sync so the file holds the real Annot IDs that replaced
                    // temporary values in the tree.
                    Document targetDoc = buildTagDocument(customTagVo);
                    // The FileLoc text is resolved against the document root path to get the entry
                    // key.
                    entries.put(OfdPathUtil.resolvePath(content, docRootPath), targetDoc.asXML().getBytes(StandardCharsets.UTF_8));
                    log.info("customTag：{}", targetDoc.asXML());
                }
                // Written back once after all passes, so the IDs issued for Annots and PathObjects
                // in this call are not handed out again.
                Element maxUnitIdNode = docRootDom.getRootElement().element("CommonData").element("MaxUnitID");
                maxUnitIdNode.setText(String.valueOf(elementSeed.get()));
                // The root is stored after the loop, so an Annotations element added during
                // syncing is part of the saved root.
                entries.put(docRootPath, docRootDom.asXML().getBytes(StandardCharsets.UTF_8));
                entries.put(customTagsFilePath, customTagsDoc.asXML().getBytes(StandardCharsets.UTF_8));
            } else {
                // With no index yet, a new CustomTags document is built and the root gets a
                // CustomTags element naming CustomTags.xml, relative to the root's folder.
                Document customTagsDoc = XmlDocUtil.newDocument("CustomTags");
                // The element text is only the file name; the entry is stored next to the document
                // root, at the path built below.
                Element customTagsElement = XmlDocUtil.createElement("CustomTags", customTagsFileName);
                docRootDom.getRootElement().add(customTagsElement);
                for (int i = 0; i < semanticTagXmls.size(); i++) {
                    String semanticTreeContent = semanticTagXmls.get(i);
                    // New tag files are named by slot, e.g. name "inv" and slot 0 give
                    // "CustomTag/inv_0.xml".
                    final String fileLoc = customTagDirPrefix + semanticTagName + "_" + i + ".xml";
                    Element customTag = XmlDocUtil.createElement("CustomTag");
                    customTag.add(XmlDocUtil.createElement("FileLoc", fileLoc));
                    customTagsDoc.getRootElement().add(customTag);
                    CustomTagVo customTagVo = CustomTagConverter.parseTagVo(semanticTreeContent);
                    log.info("handle before customTagTree：{}", JSONUtil.toJsonStr(customTagVo));
                    syncPageAnnotations(entries, docRootDom,docRootPath, customTagVo,annotations, elementSeed);
                    // As above, the tag file is built after the sync so it holds the new Annot IDs.
                    entries.put(semanticBasePath + "/" + fileLoc, buildTagDocument(customTagVo).asXML().getBytes(StandardCharsets.UTF_8));
                }
                // Writes the last issued ID back so the IDs given out in this call are not reused.
                docRootDom.getRootElement().element("CommonData").element("MaxUnitID").setText(String.valueOf(elementSeed.get()));
                // E.g. a root at "Doc_0/Document.xml" gives a base of "Doc_0" and an index entry
                // of "Doc_0/CustomTags.xml", matching the name written into the root.
                String customTagsFilePath = semanticBasePath + "/" + customTagsFileName;
                entries.put(customTagsFilePath, customTagsDoc.asXML().getBytes(StandardCharsets.UTF_8));
                entries.put(docRootPath, docRootDom.asXML().getBytes(StandardCharsets.UTF_8));
            }
            // Every entry is zipped, including ones this call did not change.
            byte[] zipData = OfdZipUtil.zip(entries);
            Files.write(Paths.get(outPutFilePath), zipData);
        } catch (Exception e) {
            // The original exception is printed and kept as the cause, with its message appended
            // to the wrapper's message.
            e.printStackTrace();
            throw new RuntimeException("语义消息嵌入失败: " + e.getMessage(), e);
        }
    }

    /**
     * Reconciles the page annotation files with annotations for one tag tree. Tags that have a
     * Type are the link candidates; an Annotation is chosen on a page when some candidate's
     * PageRef equals the page id and its val equals the annotation's tmpId. A chosen annotation
     * without a Path Annot of that ID gets a new Annot, and the tag val is rewritten to the new
     * ID. Path Annots whose IDs are not among the page's tmpIds are removed, and indexed pages
     * absent from annotations lose all Path Annots. The index is stored at the end.
     */
    private static void syncPageAnnotations(Map<String, byte[]> entries,Document docRootDoc, String docRootPath, CustomTagVo docCustomTagVo, List<Annotation> annotations, AtomicInteger maxUnitIdAi) {
        // 1. 解析customTagDocument
        List<CustomTagVo> tagList;
        tagList = CustomTagConverter.flattenTags(docCustomTagVo);
        // An empty flattened tree returns at once, so no index is created and no page file is
        // touched.
        if (CollectionUtil.isEmpty(tagList)) {
            return;
        }
        // Only tags with a non-null Type can link to an annotation; untyped tags are ignored by
        // the rest of the sync.
        List<CustomTagVo> userTagInDocTag = tagList.stream().filter(vo -> Objects.nonNull(vo.getType())).collect(Collectors.toList());
        // 2. 解析Annotation.xml（取到每一个page文件路径即可）
        Document annotationsDoc = null;
        String annotationsPath;
        // exists records whether the index came from the package; a newly created index has no
        // Page entries, so page lookups are skipped for it.
        Element annotationsNode = docRootDoc.getRootElement().element("Annotations");
        boolean exists = false;
        if (Objects.nonNull(annotationsNode)) {
            exists = true;
            String annotationText = annotationsNode.getText();
            annotationsPath = OfdPathUtil.resolvePath(annotationText, docRootPath);
            try {
                byte[] annotationsBytes = entries.get(annotationsPath);
                annotationsDoc = XmlDocUtil.parseXml(new String(annotationsBytes));
            } catch (DocumentException e) {
                throw new RuntimeException(e);
            }
        }else {
            // Adds the Annotations element to the root and returns the resolved path; the file is
            // created only when the new document is stored at the end.
            annotationsPath = createAnnotationsTag(docRootDoc, docRootPath);
            //如果标签不存在，就创建一个新的Document
            annotationsDoc = XmlDocUtil.newDocument("Annotations");
        }
        //获取到当前文档的页项信息 List<Long> 当前文档所有Page的ID
        List<Long> pageIdList = org.apache.commons.compress.utils.Lists.newArrayList();

        if (CollectionUtil.isNotEmpty(annotations)) {
            // The grouping map's iteration order is unspecified, so when several pages get new
            // Annots, which page receives the lower IDs is not fixed.
            Map<Long, List<Annotation>> annotationGroupedByPageId = annotations.stream()
                    .collect(Collectors.groupingBy(Annotation::getPageId, Collectors.toList()));
            for (Map.Entry<Long, List<Annotation>> annotationGroupedByPageIdEntry : annotationGroupedByPageId.entrySet()) {
                // The id is compared as decimal text against tag PageRef values and PageID
                // attributes, so "012" and 12 do not match.
                String pageId = annotationGroupedByPageIdEntry.getKey().toString();
                pageIdList.add(annotationGroupedByPageIdEntry.getKey());
                List<Annotation> currentPageAnnotations = annotationGroupedByPageIdEntry.getValue();
                //绑定信息，当前需要更新的页面
                //针对该页码，找到用户选定的具体引用（句柄ID）
                if (CollectionUtil.isNotEmpty(userTagInDocTag)) {
                    // Candidate tags are grouped by their PageRef text; this grouping is rebuilt
                    // for each page.
                    Map<String, List<CustomTagVo>> userTagInDocTagMap = userTagInDocTag.stream().collect(Collectors.groupingBy(CustomTagVo::getPageRef, Collectors.toList()));
                    List<CustomTagVo> currentPageRefTags = userTagInDocTagMap.get(pageId);
                    List<Annotation> userChosenAnnotationsOnCurrentPage = new ArrayList<>();
                    if (CollectionUtil.isNotEmpty(currentPageRefTags)) {
                        for (Annotation currentAnnotation : currentPageAnnotations) {
                            // A page annotation is chosen when a candidate tag on the same page
                            // has a val equal to its tmpId, e.g. tag val "a1" on page "3" picks
                            // the page-3 annotation with tmpId "a1".
                            boolean flag = currentPageRefTags.stream().anyMatch(t -> t.getVal().equals(currentAnnotation.getTmpId()));
                            if (flag) {
                                //中间所有标签当前页映射在Annotation中的,用户自选过的元素
                                userChosenAnnotationsOnCurrentPage.add(currentAnnotation);
                            }
                        }
                    }

                    String currentPageAnnotationPath = null;
                    Document currentPageDoc = null;

                    boolean  userChoiceExist =  CollectionUtil.isNotEmpty(userChosenAnnotationsOnCurrentPage);

                    if (exists) {
                        // Returns null when the index has no Page entry with this PageID.
                        currentPageAnnotationPath = findPageFilePath(annotationsDoc, docRootPath, pageId);
                        if (StrUtil.isNotBlank(currentPageAnnotationPath)) {
                            currentPageDoc = loadDocument(entries, currentPageAnnotationPath);
                            Element currentPageDocRoot = currentPageDoc.getRootElement();
                            // The Path Annots are captured before any new Annot is added, so the
                            // removal step below cannot delete the Annots created here.
                            List<Element> existPathAnnotations = findPathAnnots(currentPageDoc);
                            if (userChoiceExist){
                                userChosenAnnotationsOnCurrentPage.forEach(a -> {
                                    String tmpIdInvokeThePipeline = a.getTmpId();
                                    // An annotation whose tmpId already equals the ID of an
                                    // existing Path Annot is left as it is; only unmatched ones
                                    // get a new Annot.
                                    Element pathAnno = existPathAnnotations.stream().filter(app -> app.attributeValue("ID").equals(tmpIdInvokeThePipeline)).findFirst().orElse(null);
                                    if (Objects.isNull(pathAnno)) {
                                        // The new Annot takes the next ID and each of its
                                        // PathObjects takes one more.
                                        Element newAnnotNode = buildAnnotElement(a, maxUnitIdAi);
                                        currentPageDocRoot.add(newAnnotNode);
                                        String newId = newAnnotNode.attributeValue("ID");
                                        // Tag values equal to the temporary ID are rewritten to
                                        // the new Annot ID, so the tag file built later points at
                                        // the stored Annot.
                                        replaceTagValue(docCustomTagVo, a.getTmpId(), newId);
                                    }
                                });
                            }
                            // Any Path Annot whose ID is not one of this page's tmpIds is removed;
                            // Annots of other types stay.
                            List<String> sameAnnoIdOfThisPage = currentPageAnnotations.stream().map(Annotation::getTmpId).collect(Collectors.toList());
                            //移除无关页项
                            List<Element> toBeDeleteNode = existPathAnnotations.stream().filter(p -> !sameAnnoIdOfThisPage.contains(p.attributeValue("ID"))).collect(Collectors.toList());
                            if (CollectionUtil.isNotEmpty(toBeDeleteNode)) {
                                toBeDeleteNode.forEach(currentPageDocRoot::remove);
                            }
                        } else {
                            // The index lacks this page, so a Page entry is appended and a new
                            // PageAnnot document replaces any entry already at that path; e.g.
                            // page 5 uses "Pages/Page_5/Annotation.xml".
                            String targetPageAnnotationPath = String.format(pageAnnotationPathFormat, Long.parseLong(pageId));
                            //创建页项
                            addPageEntry(pageId, targetPageAnnotationPath, annotationsDoc);
                            currentPageAnnotationPath = OfdPathUtil.resolvePath(targetPageAnnotationPath, docRootPath);
                            // The new page document starts empty and is stored after the branches,
                            // even when no annotation on the page was chosen.
                            currentPageDoc = XmlDocUtil.newDocument("PageAnnot");
                            Element currentPageDocRoot = currentPageDoc.getRootElement();
                            if (userChoiceExist){
                                userChosenAnnotationsOnCurrentPage.forEach(a -> {
                                    Element newAnnotNode = buildAnnotElement(a, maxUnitIdAi);
                                    currentPageDocRoot.add(newAnnotNode);
                                    String newId = newAnnotNode.attributeValue("ID");
                                    replaceTagValue(docCustomTagVo, a.getTmpId(), newId);
                                });
                            }
                        }
                    } else {
                        //Annotations标签不存在的情况
                        //当前页面注解文件的相对路径
                        String targetPageAnnotationPath = String.format(pageAnnotationPathFormat, Long.parseLong(pageId));
                        // The index was created in this call and holds no Page entries, and each
                        // page id occurs once as a grouping key, so no duplicate entry is added.
                        addPageEntry(pageId, targetPageAnnotationPath, annotationsDoc);
                        //Annotation.xml中的page项没找到，说明第一次引用此页面元素
                        //s1.新建此页面的Page段
                        //s2.绑定此页面引用的所有信息
                        //修改maxUintId的值
                        currentPageAnnotationPath = OfdPathUtil.resolvePath(targetPageAnnotationPath, docRootPath);
                        // The page file is stored below whether or not any Annot was added, so
                        // every page with annotations gets an index entry and a file.
                        currentPageDoc = XmlDocUtil.newDocument("PageAnnot");
                        Element currentPageDocRoot = currentPageDoc.getRootElement();
                        //为指定页面添加注释数据
                        if (userChoiceExist) {
                            userChosenAnnotationsOnCurrentPage.forEach(a -> {
                                Element newAnnotNode = buildAnnotElement(a, maxUnitIdAi);
                                currentPageDocRoot.add(newAnnotNode);
                                String newId = newAnnotNode.attributeValue("ID");
                                replaceTagValue(docCustomTagVo, a.getTmpId(), newId);
                            });
                        }
                    }
                    log.info("currentPageAnnotationPath:{},content:{}", currentPageAnnotationPath, currentPageDoc.asXML());
                    // Replaces the page annotation entry with the edited or new document.
                    entries.put(currentPageAnnotationPath, currentPageDoc.asXML().getBytes(StandardCharsets.UTF_8));
                } else {
                    // 当前语义文档标签中暂时无针对此页面任何元素的记录
                    String currentPageAnnotationPath = findPageFilePath(annotationsDoc, docRootPath, pageId);
                    Document currentPageDoc = null;
                    if (StrUtil.isNotBlank(currentPageAnnotationPath)) {
                        currentPageDoc = loadDocument(entries, currentPageAnnotationPath);
                    }
                    // A page missing from the index is skipped without creating a file.
                    if (currentPageDoc != null) {
                        List<Element> existPathAnnotations = findPathAnnots(currentPageDoc);
                        Element currentPageDocRoot = currentPageDoc.getRootElement();
                        List<String> sameAnnoIdOfThisPage = currentPageAnnotations.stream().map(Annotation::getTmpId).collect(Collectors.toList());
                        //移除无关页项
                        List<Element> toBeDeleteNode = existPathAnnotations.stream().filter(p -> !sameAnnoIdOfThisPage.contains(p.attributeValue("ID"))).collect(Collectors.toList());
                        if (CollectionUtil.isNotEmpty(toBeDeleteNode)) {
                            toBeDeleteNode.forEach(currentPageDocRoot::remove);
                        }
                        log.info("currentPageAnnotationPath:{},content:{}", currentPageAnnotationPath, currentPageDoc.asXML());
                        entries.put(currentPageAnnotationPath, currentPageDoc.asXML().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
        // 根据页项结构，取出所有标签文档
        // 遍历去掉页项所有引用
        if (Objects.nonNull(annotationsDoc)) {
            // Pages listed in the index but not in the input lose all Path Annots, while their
            // Page entries and files stay. An empty or null annotations list leaves pageIdList
            // empty, so every indexed page is cleared.
            List<String> pageWithNoInputPageIds = findPageFilesExcept(annotationsDoc, pageIdList);
            if (pageWithNoInputPageIds.size() > 0) {
                pageWithNoInputPageIds.forEach(f -> {
                    String currentPageAnnotationPath = OfdPathUtil.resolvePath(f, docRootPath);
                    // The listed FileLoc must exist in entries, since the loader parses it without
                    // a null check.
                    Document currentPageDoc = loadDocument(entries, currentPageAnnotationPath);
                    Element currentPageDocRoot = currentPageDoc.getRootElement();
                    List<Element> annosInCurrentPage = findPathAnnots(currentPageDoc);
                    // A page file is written back only when it had Path Annots to remove.
                    if (CollectionUtil.isNotEmpty(annosInCurrentPage)) {
                        annosInCurrentPage.forEach(currentPageDocRoot::remove);
                        log.info("currentPageAnnotationPath:{},content:{}", currentPageAnnotationPath, currentPageDoc.asXML());
                        entries.put(currentPageAnnotationPath, currentPageDoc.asXML().getBytes(StandardCharsets.UTF_8));
                    }

                });
            }
        }
        // The index is stored on every call that gets this far, even when unchanged, so a newly
        // created index reaches the package here.
        log.info("annotationsXmlPath:{},content:{}", annotationsPath, annotationsDoc.asXML());
        //保存当前主体的所有树形语义句柄关系
        entries.put(annotationsPath, annotationsDoc.asXML().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Depth first: a node whose val equals originalValue is rewritten and its children are not
     * visited, while other branches are still searched, so matches in separate branches all
     * change.
     */
    private static void replaceTagValue(CustomTagVo tag, String originalValue, String targetValue) {
        if (tag.getVal().equals(originalValue)) {
            tag.setVal(targetValue);
            return;
        }
        List<CustomTagVo> childNodes = tag.getCustomTags();
        if (CollectionUtil.isNotEmpty(childNodes)) {
            for (CustomTagVo childNode : childNodes) {
                replaceTagValue(childNode, originalValue, targetValue);
            }
        }
    }

    /**
     * The element text is the fixed Annotations.xml name relative to the root; the returned path
     * is that name resolved against docRootPath.
     */
    private static String createAnnotationsTag(Document doc, String docRootPath) {
        Element annotationsElement = XmlDocUtil.createElement("Annotations");
        annotationsElement.setText(annotationsFileName);
        doc.getRootElement().add(annotationsElement);
        log.info("创建Annotations标签，rootDocument:{}", doc.asXML());
        return OfdPathUtil.resolvePath(annotationsFileName, docRootPath);
    }

    /**
     * Appends a Page entry with a PageID attribute and a FileLoc child to the end of the index
     * without checking for duplicates; callers use it only when the page has no entry.
     */
    private static void addPageEntry(String currentPageId, String targetPageAnnotationPath, Document annotationsDoc) {
        Map<String, String> qnameMap = new HashMap<>(1);
        qnameMap.put(pageIdAttributeName, currentPageId);
        Element pageElement = XmlDocUtil.newElement(pageElementName, qnameMap);
        Element pageFileLoc = XmlDocUtil.createElement("FileLoc", targetPageAnnotationPath);
        pageElement.add(pageFileLoc);
        annotationsDoc.getRootElement().add(pageElement);
    }

    /**
     * IDs are issued in order: first the Annot, then one for each page block. E.g. with the
     * counter at 200 and two blocks, the Annot gets 201 and the PathObjects 202 and 203, leaving
     * the counter at 203.
     */
    private static Element buildAnnotElement(Annotation annotation, AtomicInteger maxUnitIdAi) {
        Map<String, String> refAttributes = new HashMap<>();
        refAttributes.put("ID", maxUnitIdAi.incrementAndGet() + "");
        refAttributes.put("Type", annotation.getType());
        refAttributes.put("Creator", annotation.getCreator());
        refAttributes.put("LastModDate", annotation.getLastModDate());
        refAttributes.put("Subtype", annotation.getSubtype());
        // The flags are written as "true" or "false" and left out entirely when the value is null.
        putBooleanAttr(refAttributes, "visible", annotation.getVisible());
        putBooleanAttr(refAttributes, "print", annotation.getPrint());
        putBooleanAttr(refAttributes, "noZoom", annotation.getNoZoom());
        putBooleanAttr(refAttributes, "noRotate", annotation.getNoRotate());
        putBooleanAttr(refAttributes, "readOnly", annotation.getReadOnly());
        Element annotNode = XmlDocUtil.newElement("Annot", refAttributes);
        Element appearance = buildAppearanceElement(annotation.getAppearance());
        annotNode.add(appearance);
        appendPathObjects(annotation, maxUnitIdAi, appearance);
        return annotNode;
    }

    /**
     * The Appearance carries only the Boundary attribute; its PathObject children are added by the
     * caller.
     */
    private static Element buildAppearanceElement(Annotation.Appearance appearance) {
        Map<String, String> refAttributes = new HashMap<>();
        refAttributes.put("Boundary", appearance.getBoundary());
        return XmlDocUtil.newElement("Appearance", refAttributes);
    }

    /**
     * Leaving null values out means the attribute is absent rather than holding empty text.
     */
    private static void putBooleanAttr(Map<String, String> target, String attrName, Boolean value) {
        if (value != null) {
            target.put(attrName, value.toString());
        }
    }

    /**
     * Each page block becomes one PathObject in list order, whatever kind of object the entry
     * describes.
     */
    private static void appendPathObjects(Annotation a, AtomicInteger maxUnitIdAi, Element appear) {
        List<Annotation.Appearance.PageBlock> textPageBlockList = a.getAppearance().getTextObjectOrPathObjectOrImageObject();
        textPageBlockList.forEach(ob -> {
            buildPathObject(ob, maxUnitIdAi, appear);
        });
    }

    /**
     * Builds a PathObject with a new ID, Boundary, Stroke, LineWidth, the AbbreviatedData text
     * and, when a colour is set, a StrokeColor child.
     */
    private static void buildPathObject(Annotation.Appearance.PageBlock pageBlock, AtomicInteger maxUnitIdAi, Element appear) {
        Map<String, String> refAttributes = new HashMap<>();
        refAttributes.put("Boundary", pageBlock.getBoundary());
        refAttributes.put("ID", maxUnitIdAi.incrementAndGet() + "");
        refAttributes.put("Stroke", pageBlock.getStroke() + "");
        refAttributes.put("LineWidth", pageBlock.getLineWidth() + "");
        Element annotationPathObjectNode = XmlDocUtil.newElement("PathObject", refAttributes);
        Element abbreviatedDataElement = XmlDocUtil.createElement("AbbreviatedData");
        abbreviatedDataElement.setText(pageBlock.getAbbreviatedData());
        annotationPathObjectNode.add(abbreviatedDataElement);
        //设置颜色标签
        if (Objects.nonNull(pageBlock.getStrokeColor()) && !StringUtils.isEmpty(pageBlock.getStrokeColor())) {
            Map<String, String> strokeColorAttribute = new HashMap<>();
            strokeColorAttribute.put("Value", pageBlock.getStrokeColor());
            Element strokeColorNode = XmlDocUtil.newElement("StrokeColor", strokeColorAttribute);
            annotationPathObjectNode.add(strokeColorNode);
        }
        appear.add(annotationPathObjectNode);
    }


    /**
     * Returns the FileLoc of the first Page entry whose PageID text equals currentPageId, resolved
     * against the root path, or null when no entry matches. The comparison is on exact text.
     */
    public static String findPageFilePath(Document annotationsDoc, String docRootPath, String currentPageId) {
        List<Element> pageElements = annotationsDoc.getRootElement().elements(pageElementName);
        for (Element element : pageElements) {
            if (ObjectUtils.nullSafeEquals(element.attributeValue(pageIdAttributeName), currentPageId)) {
                String pageFilePath = element.element("FileLoc").getText();
                return OfdPathUtil.resolvePath(pageFilePath, docRootPath);
            }
        }
        return null;
    }

    /**
     * Returns the raw, unresolved FileLoc text of every Page entry whose PageID is not in pageIds;
     * callers resolve it. E.g. pages 1, 2 and 3 with pageIds [2] give the FileLocs of 1 and 3. A
     * non-numeric PageID makes parseLong throw.
     */
    public static List<String> findPageFilesExcept(Document annotationsDoc, List<Long> pageIds) {
        List<String> pageFiles = new ArrayList<>();
        List<Element> pageElements = annotationsDoc.getRootElement().elements(pageElementName);
        for (Element pageElement : pageElements) {
            if (!pageIds.contains(Long.parseLong(pageElement.attributeValue(pageIdAttributeName)))) {
                String pageFilePath = pageElement.element("FileLoc").getText();
                pageFiles.add(pageFilePath);
            }
        }
        return pageFiles;
    }

    /**
     * Decodes as UTF-8, the charset the files are written in, and the entry must exist.
     */
    public static Document loadDocument(Map<String, byte[]> entries, String currentPageAnnotationPath) {
        try {
            return XmlDocUtil.parseXml(new String(entries.get(currentPageAnnotationPath), StandardCharsets.UTF_8));
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only direct Annot children with Type "Path" are returned, so the pruning in
     * syncPageAnnotations never removes Annots of other types.
     */
    public static List<Element> findPathAnnots(Document currentPageDoc) {
        return currentPageDoc.getRootElement().elements("Annot").stream().filter(e -> e.attributeValue("Type").equals("Path")).collect(Collectors.toList());
    }

    /**
     * 是否存在CustomTag段引用的元素
     */
    private static Boolean hasCustomTagRef(String fileLoc, Element doc) {
        // Only direct children are checked, and FileLoc text is compared exactly, without
        // resolving paths.
        for (Element n : doc.elements()) {
            if (n.getName().equals("CustomTag")) {
                Element fileLocNode = n.element("FileLoc");
                if (fileLocNode.getText().equals(fileLoc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 更新语义消息
     *
     * @param ofdPath        源文件路径
     * @param outputPath     输出路径
     * @param customTagsFile 语义消息存根文件路径
     * @param customTagFile  语义消息文件路径
     * @param node           语义消息结构树
     */
    public static void updateCustomTagInOfd(String ofdPath, String outputPath, String customTagsFile, String customTagFile, CustomTagTreeNode node) {
        try {
            // The IDs referenced by the new tree drive the text replacement after the tag files
            // are written.
            List<Long> childPath = CustomTagConverter.flattenNodes(node);
            //转换成文件字节码
            Map<String, byte[]> entries = OfdZipUtil.unzip(Files.readAllBytes(Paths.get(ofdPath)));
            // step1 .获取根目录的Document的根节点
            byte[] ofdXmlBytes = entries.get("OFD.xml");
            String ofdXmlData = new String(ofdXmlBytes, StandardCharsets.UTF_8);
            Document ofdDocument = XmlDocUtil.parseXml(ofdXmlData);
            // Uses the DocRoot of the first DocBody only, with one leading slash removed so it can
            // serve as an entries key, e.g. "/Doc_0/Document.xml" becomes "Doc_0/Document.xml".
            String docRoot = stripLeadingSlash(ofdDocument.getRootElement().element("DocBody")
                    .element("DocRoot").getText());
            //获取要插入语义消息的document和CustomTags的FileLoc
            byte[] docRootCnt = entries.get(docRoot);
            Document docRootDoc = XmlDocUtil.parseXml(new String(docRootCnt, StandardCharsets.UTF_8));
            //获取语义关系的根标签
            Element customTags = docRootDoc.getRootElement().element("CustomTags");
            //获取语义消息存根父路径
            String customTagsParentPath = parentDirectory(docRoot);
            Document customTagsDocument = null;
            if (Objects.nonNull(customTags)) {
                //获取CustmoTags的FileLoc
                String customTagsFileName = customTags.getText();
                //获取CustmoTags的Document
                byte[] customTagsCnt = entries.get(customTagsParentPath + "/" + customTagsFileName);
                Document customTagsDoc = XmlDocUtil.parseXml(new String(customTagsCnt, StandardCharsets.UTF_8));
                List<Element> customTagList = customTagsDoc.getRootElement().elements("CustomTag");
                if (CollectionUtil.isNotEmpty(customTagList)) {
                    // The entry whose FileLoc text equals customTagFile exactly, e.g.
                    // "CustomTag/inv.xml", decides between merging and inserting.
                    Element originalOfdCustomTags = customTagList.stream().filter(e -> e.element("FileLoc").getText().equals(customTagFile)).findFirst().orElse(null);
                    if (originalOfdCustomTags != null) {
                        //已经存在时，与原语义消息合并
                        String existFileLoc = originalOfdCustomTags.element("FileLoc").getText();
                        // Merge: the existing tag file is parsed into a tree, its user-made refs
                        // are kept, and the remaining refs come from the new tree.
                        byte[] destDocTagCnt = entries.get(customTagsParentPath + "/" + existFileLoc);
                        Document destDocTag = XmlDocUtil.parseXml(new String(destDocTagCnt, StandardCharsets.UTF_8));
                        CustomTagVo destTreeNode = CustomTagConverter.parseTagVo(destDocTag.asXML());
                        customTagsDocument = buildTreeDocument(node, destTreeNode);
                    } else {
                        //如果语义消息列表中不存在新生成的语义消息根标签映射，则插入并新增文件
                        Element customTag = XmlDocUtil.createElement("CustomTag");
                        Element customTagFileLoc = XmlDocUtil.createElement("FileLoc", customTagFile);
                        customTag.add(customTagFileLoc);
                        customTagsDoc.getRootElement().add(customTag);
                        // No matching entry, so one is appended to the index and the tag file is
                        // built from the new tree alone.
                        customTagsDocument = buildTreeDocument(node, null);
                    }
                } else {
                    // The index lists no CustomTag yet; a first entry is appended and the file is
                    // built without merging.
                    Element customTag = XmlDocUtil.createElement("CustomTag");
                    Element customTagFileLoc = XmlDocUtil.createElement("FileLoc", customTagFile);
                    customTag.add(customTagFileLoc);
                    customTagsDoc.getRootElement().add(customTag);
                    customTagsDocument = buildTreeDocument(node, null);
                }
                // The index is stored under the name taken from the root and the tag file under
                // customTagFile, both in the root's folder.
                entries.put(customTagsParentPath + "/" + customTagsFileName, customTagsDoc.asXML().getBytes(StandardCharsets.UTF_8));
                assert customTagsDocument != null;
                entries.put(customTagsParentPath + "/" + customTagFile, customTagsDocument.asXML().getBytes(StandardCharsets.UTF_8));
            }else {
                // No index yet: the root gets a CustomTags element naming customTagsFile, and a
                // new index with one entry is created.
                Element customTagsNode = XmlDocUtil.createElement("CustomTags", customTagsFile);
                docRootDoc.getRootElement().add(customTagsNode);
                Document customTagsDoc = XmlDocUtil.newDocument("CustomTags");
                Element customTag = XmlDocUtil.createElement("CustomTag");
                Element customTagFileLoc = XmlDocUtil.createElement("FileLoc", customTagFile);
                customTag.add(customTagFileLoc);
                customTagsDoc.getRootElement().add(customTag);
                customTagsDocument = buildTreeDocument(node, null);
                entries.put(customTagsParentPath + "/" + customTagsFile, customTagsDoc.asXML().getBytes(StandardCharsets.UTF_8));
                assert customTagsDocument != null;
                entries.put(customTagsParentPath + "/" + customTagFile, customTagsDocument.asXML().getBytes(StandardCharsets.UTF_8));
            }
            // 处理本次新增标签对应的字符,获取相关节点数据
            Element commonDataNode = docRootDoc.getRootElement().element("CommonData");
            Element pagesNode = docRootDoc.getRootElement().element("Pages");
            // This check runs after tag entries were added to the map, but nothing has been
            // written to disk yet, so a failure leaves the output file untouched.
            if (null == commonDataNode || null == pagesNode) {
                throw new RuntimeException("OFD文件结构不符合标准或无页面内容！");
            }
            // The MaxUnitID text is not trimmed here, so it must be a bare integer.
            AtomicInteger maxUnitIdAi = new AtomicInteger(Integer.parseInt(commonDataNode.element("MaxUnitID").getText()));
            List<Element> pages = pagesNode.elements("Page");
            OFDParseEngine ofdParseEngine = new OFDParseEngine();
            // Blocks come from parsing the source file on disk, so they reflect the original
            // content, not the edits made in entries above.
            ConcurrentSkipListSet<OFDElementBlock> parsedBlocks = ofdParseEngine.parseOfd(ofdPath);
            List<OFDElementBlock> pathBlocks = org.apache.commons.compress.utils.Lists.newArrayList();
            pathBlocks.addAll(parsedBlocks);
            // Page paths resolve against the root's folder, and any Layer created here takes its
            // ID from the same counter.
            replaceTextObjects(entries, customTagsParentPath, maxUnitIdAi, pages, childPath, pathBlocks);
            // The doc root is stored once, after a Layer added to a page took a new ID: the last
            // issued ID is written back.
            commonDataNode.element("MaxUnitID").setText(String.valueOf(maxUnitIdAi.get()));
            // The root is stored after MaxUnitID and any new CustomTags element are set, so both
            // are saved.
            entries.put(docRoot, docRootDoc.asXML().getBytes(StandardCharsets.UTF_8));
            byte[] zipData = OfdZipUtil.zip(entries);
            Files.write(Paths.get(outputPath), zipData);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据语义消息结构树生成语义Document
     *
     * @param node 语义消息关系树
     */
    private static void appendTreeNodeElement(CustomTagTreeNode node, Element parentElement, CustomTagVo oldTagTree) {
        // Adds one element named after the node under parentElement. An inner node recurses into
        // its children; a leaf gets its ObjectRefs, merged with oldTagTree when one is given.
        if (node == null) {
            return;
        }
        String name = node.getNodeName();
        Element element = XmlDocUtil.newElement(parentElement, name);
        List<CustomTagTreeNode> children = node.getChildren();
        if (CollectionUtil.isNotEmpty(children)) {
            for (CustomTagTreeNode child : children) {
                appendTreeNodeElement(child, element, oldTagTree);
            }
        } else {
            List<ObjectRef> objectRefs = node.getObjectRefs();
            // Without an old tree each ref is written with its PageRef and no CreateBy attribute.
            if (Objects.isNull(oldTagTree)) {
                if (CollectionUtil.isNotEmpty(objectRefs)) {
                    for (ObjectRef objectRef : objectRefs) {
                        element.add(XmlDocUtil.createElement("ObjectRef", objectRef.getId() + "").addAttribute("PageRef", String.valueOf(objectRef.getPageRef())));
                    }
                }
            } else {
                // The old node with the same name is looked up in the old tree; only its direct
                // children are examined.
                CustomTagVo oldTagNode = CustomTagVo.findCustomTagVoByName(oldTagTree, name);
                if (Objects.nonNull(oldTagNode) && CollectionUtil.isNotEmpty(oldTagNode.getCustomTags())) {
                    // Old children marked CreateBy "user" are copied first, keeping their val and
                    // PageRef.
                    List<CustomTagVo> userOperList = oldTagNode.getCustomTags().stream().filter(t -> StrUtil.isNotBlank(t.getCreateBy()) && t.getCreateBy().equals("user")).collect(Collectors.toList());
                    Set<Long> userObjectIds = new HashSet<>();
                    if (CollectionUtil.isNotEmpty(userOperList)) {
                        for (CustomTagVo to : userOperList) {
                            // The val must parse as a long; these IDs suppress new refs with the
                            // same ID. E.g. old user refs 15 and 16 with new refs 15 and 20 give
                            // 15 and 16 as user and 20 as ai.
                            Long userObjectId = Long.parseLong(to.getVal());
                            userObjectIds.add(userObjectId);
                            Element userObjectRef = XmlDocUtil.createElement("ObjectRef", to.getVal());
                            userObjectRef.addAttribute("PageRef", String.valueOf(to.getPageRef()));
                            userObjectRef.addAttribute("CreateBy", "user");
                            element.add(userObjectRef);
                        }
                    }
                    for (ObjectRef e : objectRefs) {
                        if (userObjectIds.contains(e.getId())) {
                            continue;
                        }
                        Element aiObjectRef = XmlDocUtil.createElement("ObjectRef", e.getId() + "").addAttribute("PageRef", String.valueOf(e.getPageRef()));
                        aiObjectRef.addAttribute("CreateBy", "ai");
                        element.add(aiObjectRef);
                    }
                } else {
                    // The old node is missing or childless, so every new ref is marked as created
                    // by ai.
                    if (CollectionUtil.isNotEmpty(objectRefs)) {
                        for (ObjectRef objectRef : objectRefs) {
                            Element aiObjectRef = XmlDocUtil.createElement("ObjectRef", objectRef.getId() + "").addAttribute("PageRef", String.valueOf(objectRef.getPageRef()));
                            aiObjectRef.addAttribute("CreateBy", "ai");
                            element.add(aiObjectRef);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a tag subtree under parentElement with the name's prefix removed, e.g. "ofd:Invoice"
     * becomes "Invoice". An inner node becomes a named element with its children; a leaf with both
     * PageRef and val becomes an ObjectRef holding the val, with optional Type and CreateBy, and
     * any other leaf becomes an empty named element.
     */
    private static void appendCustomTagElement(CustomTagVo node, Element parentElement, String parentNs) {
        if (node == null) {
            return;
        }
        String name = node.getName();
        int index = name.indexOf(":");
        // Any colon position counts here, so a name starting with ":" is stripped as well.
        if (index != -1) {
            name = name.substring(index + 1);
        }
        List<CustomTagVo> children = node.getCustomTags();
        if (CollectionUtil.isNotEmpty(children)) {
            Element element = XmlDocUtil.newElement(parentElement, name);
            for (CustomTagVo child : children) {
                appendCustomTagElement(child, element, parentNs);
            }
        } else {
            String objectId = node.getVal();
            String pageRef = node.getPageRef();
            String type = node.getType();

            String createBy = node.getCreateBy();
            // A leaf is written as a reference only when both values are non-blank; the leaf's own
            // name is not kept in that case.
            if (StrUtil.isNotBlank(pageRef) && StrUtil.isNotBlank(objectId)) {
                Element ref = XmlDocUtil.createElement("ObjectRef", objectId);
                ref.addAttribute("PageRef", pageRef);
                if (StrUtil.isNotBlank(type)) {
                    ref.addAttribute("Type", type);
                }
                if (StrUtil.isNotBlank(createBy)) {
                    ref.addAttribute("CreateBy", createBy);
                }
                parentElement.add(ref);
            } else {
                Element element = XmlDocUtil.createElement(name);
                parentElement.add(element);
            }
        }
    }

    /**
     * 合并新老语义消息
     *  @param node            新语义消息树
     * @param userModifyNode 老语义消息树
     */
    private static Document buildTreeDocument(CustomTagTreeNode node, CustomTagVo userModifyNode) {
        // Builds the tag file for a new tree: the root element takes the node name in the ofd
        // namespace, and children are added through appendTreeNodeElement with userModifyNode as
        // the old tree. A null node gives null.
        if (node == null) {
            return null;
        }
        String name = node.getNodeName();
        Namespace ns = new Namespace("ofd", "http://www.ofdspec.org/2016");
        Document document = XmlDocUtil.newDocument(name, ns);
        Element rootElement = document.getRootElement();
        List<CustomTagTreeNode> children = node.getChildren();
        if (CollectionUtil.isNotEmpty(children)) {
            for (CustomTagTreeNode child : children) {
                appendTreeNodeElement(child, rootElement, userModifyNode);
            }
        } else {
            // The root itself is a leaf, so its refs go directly under the root using the same
            // merge rules as for inner leaves.
            List<ObjectRef> objectRefs = node.getObjectRefs();
            if (Objects.nonNull(userModifyNode)) {
                String nameChild = node.getNodeName();
                CustomTagVo oldTagNode = CustomTagVo.findCustomTagVoByName(userModifyNode, nameChild);
                if (Objects.nonNull(oldTagNode) && CollectionUtil.isNotEmpty(oldTagNode.getCustomTags())) {
                    //只取用户进行的操作
                    List<CustomTagVo> userOperList = oldTagNode.getCustomTags().stream().filter(t -> StrUtil.isNotBlank(t.getCreateBy()) && t.getCreateBy().equals("user")).collect(Collectors.toList());
                    Set<Long> userObjectIds = new HashSet<>();
                    if (CollectionUtil.isNotEmpty(userOperList)) {
                        for (CustomTagVo to : userOperList) {
                            Long userObjectId = Long.parseLong(to.getVal());
                            userObjectIds.add(userObjectId);
                            Element userObjectRef = XmlDocUtil.createElement("ObjectRef", to.getVal());
                            userObjectRef.addAttribute("PageRef", String.valueOf(to.getPageRef()));
                            userObjectRef.addAttribute("CreateBy", "user");
                            rootElement.add(userObjectRef);
                        }
                    }
                    for (ObjectRef e : objectRefs) {
                        if (userObjectIds.contains(e.getId())) {
                            continue;
                        }
                        Element aiObjectRef = XmlDocUtil.createElement("ObjectRef", e.getId() + "").addAttribute("PageRef", String.valueOf(e.getPageRef()));
                        aiObjectRef.addAttribute("CreateBy", "ai");
                        rootElement.add(aiObjectRef);
                    }
                } else {
                    // When the old tree has no usable node, the new refs are written without a
                    // CreateBy attribute.
                    if (CollectionUtil.isNotEmpty(objectRefs)) {
                        for (ObjectRef objectRef : objectRefs) {
                            Element element = XmlDocUtil.createElement("ObjectRef", objectRef.getId() + "").addAttribute("PageRef", String.valueOf(objectRef.getPageRef()));
                            rootElement.add(element);
                        }
                    }
                }
            } else {
                // Without an old tree, root-level refs are marked as created by ai.
                if (CollectionUtil.isNotEmpty(objectRefs)) {
                    for (ObjectRef objectRef : objectRefs) {
                        Element aiObjectRef = XmlDocUtil.createElement("ObjectRef", objectRef.getId() + "").addAttribute("PageRef", String.valueOf(objectRef.getPageRef()));
                        aiObjectRef.addAttribute("CreateBy", "ai");
                        rootElement.add(aiObjectRef);
                    }
                }
            }
        }
        return document;
    }

    /**
     * 根据语义消息结构树生成语义消息Document
     *
     * @param node 语义消息关系树
     */
    private static Document buildTagDocument(CustomTagVo node) {
        log.info("generateCustomTagTree:{}", JSONUtil.toJsonStr(node));
        if (node == null) {
            return null;
        }
        String name = node.getName();
        int index = name.indexOf(":");
        // Only a colon after the first character strips a prefix here, e.g. "ofd:Invoice" becomes
        // "Invoice".
        if (index > 0) {
            name = name.substring(index + 1);
        }
        Namespace ns = null;
        String namespace = node.getNamespace();
        // The namespace text is split at its first colon into prefix and URI, e.g. "p:urn:x" gives
        // prefix "p" and URI "urn:x"; text without such a colon yields a document with no
        // namespace.
        if (StrUtil.isNotBlank(namespace)){
            int nsIndex = namespace.indexOf(":");
            if (nsIndex > 0){
                ns = new Namespace(namespace.substring(0, nsIndex), namespace.substring(nsIndex + 1));

            }
        }
        Document document;
        if (Objects.nonNull(ns)) {
            document = XmlDocUtil.newDocument(name, ns);
        } else {
            document = XmlDocUtil.newDocument(name);
        }
        Element rootElement = document.getRootElement();
        List<CustomTagVo> children = node.getCustomTags();
        if (CollectionUtil.isNotEmpty(children)) {
            for (CustomTagVo child : children) {
                appendCustomTagElement(child, rootElement, "java:");
            }

        } else {
            String objectId = node.getVal();
            String pageRef = node.getPageRef();
            String type = node.getType();
            String createBy = node.getCreateBy();
            // A childless root that carries a reference gets one ObjectRef child with optional
            // Type and CreateBy.
            if (StrUtil.isNotBlank(pageRef) && StrUtil.isNotBlank(objectId)) {
                Element ref = XmlDocUtil.createElement("ObjectRef", objectId).addAttribute("PageRef", pageRef);
                if (StrUtil.isNotBlank(type)) {
                    ref.addAttribute("Type", type);
                }
                if (StrUtil.isNotBlank(createBy)) {
                    ref.addAttribute("CreateBy", createBy);
                }
                rootElement.add(ref);
            } else {
                // Otherwise a childless root gets an empty child with the same name as the root.
                Element element = XmlDocUtil.createElement(name);
                rootElement.add(element);
            }
        }
        return document;
    }


    /**
     * Removes a single leading slash only, e.g. "//a" becomes "/a"; null or blank input is
     * returned as it is.
     */
    public static String stripLeadingSlash(String path) {
        if (com.baomidou.mybatisplus.core.toolkit.StringUtils.isNotBlank(path) && path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * 获取路径的父路径
     *
     * @param path 路径
     * @return 父路径
     */
    public static String parentDirectory(String path) {
        // A path without "/" is returned unchanged, e.g. "Document.xml"; otherwise the leading
        // slash is removed and the text after the last slash dropped, e.g. "/Doc_0/Document.xml"
        // gives "Doc_0".
        if (com.baomidou.mybatisplus.core.toolkit.StringUtils.isNotBlank(path) && path.contains("/")) {
            path = stripLeadingSlash(path);
            return path.substring(0, path.lastIndexOf("/"));
        } else {
            return path;
        }
    }

    /**
     * 根据OFD文件路径文档索引，文档版本索引，读取语义指定
     *
     * @param ofdPath       OFD文件路径
     * @param documentIndex 文档索引
     * @param versionIndex  文档版本索引
     * @return 语义消息xml文本内容列表
     */
    public static List<String> readCustomTagXmls(String ofdPath, Integer documentIndex, Integer versionIndex) {
        List<String> customTagXmlContents = new ArrayList<>();
        try {
            // Entries are read straight from the zip on disk through readEntry, without unzipping
            // the whole package.
            String docRootPath = resolveDocRootPath(documentIndex, versionIndex, ofdPath);
            Document docRootDoc = readOfdXmlDocument(ofdPath, docRootPath);
            Element customTags = docRootDoc.getRootElement().element("CustomTags");
            if (Objects.nonNull(customTags)) {
                String customTagFilesPath = customTags.getText();
                String customTagsPathRealPath = OfdPathUtil.resolvePath(customTagFilesPath, docRootPath);
                byte[] customTagsCnt = OfdZipUtil.readEntry(ofdPath, customTagsPathRealPath);
                // A missing or empty index yields an empty list, and the package is not parsed for
                // blocks.
                if (Objects.nonNull(customTagsCnt) && customTagsCnt.length > 0) {
                    //获取当前文档所有具备的元素
                    OFDParseEngine ofdParseEngine = new OFDParseEngine();
                    // Parsed blocks are passed to the tag converter so leaves can carry the
                    // content of the objects they reference.
                    ConcurrentSkipListSet<OFDElementBlock> parsedBlocks = ofdParseEngine.parseOfd(ofdPath);
                    //解析语义消息存根
                    Document customTagsDoc = XmlDocUtil.parseXml(new String(customTagsCnt, StandardCharsets.UTF_8));
                    List<Element> customTagPaths = customTagsDoc.getRootElement().elements("CustomTag");
                    if (CollectionUtil.isNotEmpty(customTagPaths)) {
                        // One string per listed tag file, in index order; missing or empty files
                        // are skipped, and a failure on any file aborts the whole call.
                        customTagPaths.forEach(ct -> {
                            String customTagPath = ct.element("FileLoc").getText();
                            String customTagRealPath = OfdPathUtil.resolvePath(customTagPath, docRootPath);
                            try {
                                byte[] customTagCnt = OfdZipUtil.readEntry(ofdPath, customTagRealPath);
                                if (Objects.nonNull(customTagCnt) && customTagCnt.length > 0) {
                                    CustomTagVo customTagVo = CustomTagConverter.parseTagVo(new String(customTagCnt, StandardCharsets.UTF_8), parsedBlocks);
                                    log.info("customTagVo:{}", JSONUtil.toJsonStr(customTagVo));
                                    // 直接通过元素节点拼接
                                    String xmlContent = tagToXml(customTagVo);
                                    log.info("xmlContent:{}", xmlContent);
                                    customTagXmlContents.add(xmlContent);
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        });
                    }
                }
            }
            return customTagXmlContents;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes a tag tree in simplified form: the root keeps its local name and namespace, while
     * leaf references are merged into the text of their parent element. Returns null for a null
     * tree.
     */
    private static String tagToXml(CustomTagVo tag) {
        if (tag == null) {
            return null;
        }
        String name = tag.getName();
        int index = name.indexOf(":");
        if (index > 0) {
            name = name.substring(index + 1);
        }
        Namespace ns = null;
        String namespace = tag.getNamespace();
        if (StrUtil.isNotBlank(namespace)){
            int nsIndex = namespace.indexOf(":");
            if (nsIndex > 0){
                ns = new Namespace(namespace.substring(0, nsIndex), namespace.substring(nsIndex + 1));

            }
        }
        Document document;
        if (Objects.nonNull(ns)) {
            document = XmlDocUtil.newDocument(name, ns);
        } else {
            document = XmlDocUtil.newDocument(name);
        }
        Element rootElement = document.getRootElement();
        List<CustomTagVo> children = tag.getCustomTags();
        if (CollectionUtil.isNotEmpty(children)) {
            //判断叶子节点下标签是否是某个节点的的ID，如果存在的话，则判断某个标签内数据均存储在叶子节点的Content字段下
            if (StrUtil.isNotBlank(children.get(0).getVal())){
                StringBuilder stringBuilder = new StringBuilder();
                // Sorting reorders the tree's own child list, and any non-numeric val makes
                // parseLong throw.
                children.sort(Comparator.comparingLong(l -> Long.parseLong(l.getVal())));
                for (CustomTagVo leafVo : children) {
                    stringBuilder.append(leafVo.getContent());
                }
                rootElement.setText(stringBuilder.toString());
            } else {
                // Otherwise each child becomes an element under the root, with its name prefix
                // removed, and appendTagContent fills it.
                for (CustomTagVo child : children) {
                    String childName = child.getName();
                    int childIndex = childName.indexOf(":");
                    if (childIndex != -1) {
                        childName = childName.substring(childIndex + 1);
                    }
                    Element childElement = XmlDocUtil.createElement(childName);
                    rootElement.add(childElement);
                    appendTagContent(child, childElement);
                }
            }
        }
        return document.asXML();
    }

    /**
     * Fills parentElement from a node's children: numeric leaf refs are joined into its text in ID
     * order, and named children become nested elements filled recursively.
     */
    private static void appendTagContent(CustomTagVo node, Element parentElement) {
        if (node == null) {
            return;
        }
        String name = node.getName();
        int index = name.indexOf(":");
        if (index != -1) {
            name.substring(index + 1);
        }
        List<CustomTagVo> children = node.getCustomTags();
        if (CollectionUtil.isNotEmpty(children)) {
            // 判断叶子节点的ID是否是数字
            String firstLeafId = children.get(0).getVal();
            // Only the first child is tested, with a non-blank digits-only check; e.g. "42"
            // selects the text join, while a tag name leads to nested elements.
            if (StrUtil.isNotBlank(firstLeafId) && StrUtil.isNumeric(firstLeafId)) {
                // Sorting changes the order of the node's child list in place.
                children.sort(Comparator.comparingLong(l -> Long.parseLong(l.getVal())));
                StringBuilder stringBuilder = new StringBuilder();
                for (CustomTagVo leafVo : children) {
                    stringBuilder.append(leafVo.getContent());
                }
                parentElement.setText(stringBuilder.toString());
            } else {
                for (CustomTagVo child : children) {
                    String childName = child.getName();
                    int childIndex = childName.indexOf(":");
                    if (childIndex != -1) {
                        childName = childName.substring(childIndex + 1);
                    }
                    // Child names lose their prefix, and each child element is filled in turn.
                    Element element = XmlDocUtil.newElement(parentElement, childName);
                    appendTagContent(child, element);
                }
            }
        }

    }

    /**
     * 获取文档下引用的语义消息
     *
     * @param ofdPath       文档路径
     * @param docIndex      文档索引
     * @param versionIndex  文档版本索引
     * @return 语义消息列表
     */
    public static List<CustomTagVo> readCustomTagVos(String ofdPath, Integer docIndex, Integer versionIndex) {
        List<CustomTagVo> customTagVos = new ArrayList<>();
        try {
            String docRootPath = resolveDocRootPath(docIndex, versionIndex,ofdPath);
            Document docRootDoc = readOfdXmlDocument(ofdPath, docRootPath);
            Element customTags = docRootDoc.getRootElement().element("CustomTags");
            if (Objects.nonNull(customTags)) {
                String customTagFilesPath = customTags.getText();
                String customTagsPathRealPath = OfdPathUtil.resolvePath(customTagFilesPath, docRootPath);
                byte[] customTagsCnt = OfdZipUtil.readEntry(ofdPath, customTagsPathRealPath);
                if (Objects.nonNull(customTagsCnt) && customTagsCnt.length > 0) {
                    //解析语义消息存根
                    Document customTagsDoc = XmlDocUtil.parseXml(new String(customTagsCnt, StandardCharsets.UTF_8));
                    List<Element> customTagPaths = customTagsDoc.getRootElement().elements("CustomTag");
                    if (CollectionUtil.isNotEmpty(customTagPaths)) {
                        customTagPaths.forEach(ct -> {
                            String customTagPath = ct.element("FileLoc").getText();
                            String customTagRealPath = OfdPathUtil.resolvePath(customTagPath, docRootPath);
                            try {
                                byte[] customTagCnt = OfdZipUtil.readEntry(ofdPath, customTagRealPath);
                                if (Objects.nonNull(customTagCnt) && customTagCnt.length > 0) {
                                    // Unlike readCustomTagXmls, no parsed blocks are passed, so
                                    // leaves carry only what the tag file itself holds.
                                    CustomTagVo customTagVo = CustomTagConverter.parseTagVo(new String(customTagCnt, StandardCharsets.UTF_8));
                                    customTagVos.add(customTagVo);
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return customTagVos;
    }


    /**
     * 读取ofd文件中的xml文档
     *
     * @param ofdFile  ofd文件路径
     * @param xmlEntry xml文档路径
     */
    private static Document readOfdXmlDocument(String ofdFile, String xmlEntry) throws Exception {
        // Reads a single entry from the zip on disk and fails with the entry path in the message
        // when it is absent.
        byte[] bytes = OfdZipUtil.readEntry(ofdFile, xmlEntry);
        if (null == bytes) {
            throw new RuntimeException("doc version file [" + xmlEntry + "] is not exists");
        }
        return XmlDocUtil.parseXml(new String(bytes, StandardCharsets.UTF_8));
    }


    /**
     * 解析文档版本根路径
     *
     * @param documentIndex 文档索引
     * @param versionIndex  版本索引
     * @param ofdFile            ofd文件路径
     * @throws Exception 文件读取或文档解析异常
     */
    private static String resolveDocRootPath(Integer documentIndex, Integer versionIndex,String ofdFile) throws Exception {
        String ofdXmlEntry = "OFD.xml";
        String docRootPath = null;  //读取OFD解析文件
        byte[] ofdXmlBytes = OfdZipUtil.readEntry(ofdFile, ofdXmlEntry);
        if (null != ofdXmlBytes) {
            Element rootElement = XmlDocUtil.parseXml(new String(ofdXmlBytes, StandardCharsets.UTF_8)).getRootElement();
            List<Element> docBodies = rootElement.elements("DocBody");
            // documentIndex must be below the DocBody count and versionIndex must not be negative;
            // a negative documentIndex fails in get, and null arguments fail when unboxed.
            if (documentIndex >= docBodies.size() || versionIndex < 0) {
                throw new RuntimeException("ofd doc index out of bounds: " + "index: " + documentIndex + ", size: " + docBodies.size());
            }
            //定位文档，获取版本的根路径
            Element docBody = docBodies.get(documentIndex);
            Element versions = docBody.element("Versions");
            //获取默认的文档根路径
            docRootPath = OfdPathUtil.normalizePath(docBody.elementText("DocRoot"));
            if (null != versions) {
                // The version is looked up by an ID equal to the decimal text of versionIndex,
                // e.g. 1 matches ID "1".
                Element version = versions.elementByID(versionIndex + "");
                if (null == version) {
                    throw new RuntimeException("doc version " + versionIndex + " is not exists");
                }
                String versionNode = version.attributeValue("BaseLoc");
                //获取版本文件路径
                versionNode = OfdPathUtil.normalizePath(versionNode);
                byte[] versionBytes = OfdZipUtil.readEntry(ofdFile, versionNode);
                if (null == versionBytes) {
                    // The message names the document index even though it is the version's
                    // description file that is missing.
                    throw new RuntimeException("doc version " + documentIndex + " description file is not exists");
                }
                Element versionDocNode = XmlDocUtil.parseXml(new String(versionBytes, StandardCharsets.UTF_8)).getRootElement();
                //获取版本根路径
                String versionDocRootPathValue = OfdPathUtil.resolvePath(versionDocNode.element("DocRoot").getTextTrim(), versionNode);
                docRootPath = versionDocRootPathValue;
            }
        }
        return docRootPath;
    }

}
