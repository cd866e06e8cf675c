/*
 * Parses two kinds of tag XML into trees. parseTagTree uses JDK DOM with DOCTYPE declarations
 * rejected, and builds CustomTagTreeNode trees from element children. collectLeafNodes,
 * findTreeNode and flattenNodes then walk that tree. parseTagVo parses through XmlDocUtil into
 * dom4j and builds CustomTagVo trees. There, ObjectRef elements become leaves carrying their
 * attributes and, when element blocks are supplied, the referenced block's text; flattenTags lists
 * that tree in preorder.
 */
package com.zenrovo.mark.sdk.mark.util;

import com.zenrovo.mark.sdk.mark.model.CustomTagTreeNode;
import com.zenrovo.mark.sdk.mark.model.CustomTagVo;
import com.zenrovo.mark.sdk.mark.model.OFDElementBlock;
import com.zenrovo.mark.sdk.mark.model.ObjectRef;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 语义树 XML 与语义消息（自定义标签）XML 的解析
 */
public class CustomTagConverter {

    /**
     * Element name that turns a node into a reference leaf in toTagVo.
     */
    private static final String OBJECT_REF = "ObjectRef";

    private CustomTagConverter() {
    }

    /**
     * 将语义树 XML 解析为节点树：只取元素子节点，保留元素属性（叶子的 ext 属性为概念说明）
     */
    public static CustomTagTreeNode parseTagTree(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document carrying a DOCTYPE is rejected, so DTD and entity declarations are
            // never processed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            return toTreeNode(root);
        } catch (Exception e) {
            // Every failure, including a null xml, is rethrown as one RuntimeException that keeps
            // the cause.
            throw new RuntimeException("语义树解析失败: " + e.getMessage(), e);
        }
    }

    private static CustomTagTreeNode toTreeNode(Node element) {
        CustomTagTreeNode node = new CustomTagTreeNode();
        node.setNodeName(element.getNodeName());
        node.setAttributes(element.getAttributes());
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            // Text, comment and whitespace nodes are skipped, so indentation never becomes a
            // child.
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                node.getChildren().add(toTreeNode(childNodes.item(i)));
            }
        }
        return node;
    }

    /**
     * 所有叶子节点（深度优先顺序）
     */
    public static List<CustomTagTreeNode> collectLeafNodes(CustomTagTreeNode node) {
        List<CustomTagTreeNode> leaves = new ArrayList<>();
        // A childless node is its own only leaf. For example, root(a(b), c) gives [b, c] and a
        // lone root gives [root].
        if (node.getChildren().isEmpty()) {
            leaves.add(node);
        }
        for (CustomTagTreeNode child : node.getChildren()) {
            leaves.addAll(collectLeafNodes(child));
        }
        return leaves;
    }

    /**
     * 按节点名深度优先查找，找不到时返回 null
     */
    public static CustomTagTreeNode findTreeNode(CustomTagTreeNode node, String name) {
        // The node is tested before its children, so the first match in preorder wins when names
        // repeat. A null name throws.
        if (name.equals(node.getNodeName())) {
            return node;
        }
        for (CustomTagTreeNode child : node.getChildren()) {
            CustomTagTreeNode found = findTreeNode(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 树中所有对象引用的ID
     */
    public static List<Long> flattenNodes(CustomTagTreeNode node) {
        List<Long> ids = new ArrayList<>();
        // A null objectRefs list is skipped. IDs come in preorder, the node's own before its
        // children's, and duplicates are kept.
        if (node.getObjectRefs() != null) {
            for (ObjectRef objectRef : node.getObjectRefs()) {
                ids.add(objectRef.getId());
            }
        }
        for (CustomTagTreeNode child : node.getChildren()) {
            ids.addAll(flattenNodes(child));
        }
        return ids;
    }

    public static CustomTagVo parseTagVo(String xml) throws DocumentException {
        return parseTagVo(xml, null);
    }

    /**
     * 将语义消息 XML 解析为标签树；ObjectRef 的文本为被引用对象ID，给出元素块时带上该对象的文字
     */
    public static CustomTagVo parseTagVo(String xml, ConcurrentSkipListSet<OFDElementBlock> blocks) throws DocumentException {
        // A DocumentException from XmlDocUtil propagates to the caller unchanged.
        return toTagVo(XmlDocUtil.parseXml(xml).getRootElement(), blocks);
    }

    private static CustomTagVo toTagVo(Element element, ConcurrentSkipListSet<OFDElementBlock> blocks) {
        CustomTagVo vo = new CustomTagVo();
        vo.setName(element.getName());
        // The namespace is set only for prefixed elements, formatted as prefix, colon, URI.
        // Unprefixed elements keep it unset.
        if (!element.getNamespacePrefix().isEmpty()) {
            vo.setNamespace(element.getNamespacePrefix() + ":" + element.getNamespaceURI());
        }
        // 非 ObjectRef 节点的值为其文本（通常为空串）
        String val = element.getTextTrim();
        vo.setVal(val);
        // ObjectRef is a leaf: its children are never visited and customTags stays unset, which
        // flattenTags relies on.
        if (OBJECT_REF.equals(element.getName())) {
            vo.setPageRef(element.attributeValue("PageRef"));
            vo.setType(element.attributeValue("Type"));
            vo.setCreateBy(element.attributeValue("CreateBy"));
            if (blocks != null) {
                // Scans blocks for one whose ID's string form equals the trimmed text, so " 42 "
                // matches ID 42. The first match in set order supplies the content, and no match
                // leaves it unset.
                blocks.stream().filter(b -> b.getId() != null && b.getId().toString().equals(val))
                        .findFirst().ifPresent(b -> vo.setContent(b.getTxt()));
            }
            return vo;
        }
        // Children are converted recursively in document order.
        List<CustomTagVo> children = new ArrayList<>();
        for (Element child : element.elements()) {
            children.add(toTagVo(child, blocks));
        }
        vo.setCustomTags(children);
        return vo;
    }

    /**
     * 标签树的所有节点（深度优先顺序）
     */
    public static List<CustomTagVo> flattenTags(CustomTagVo node) {
        List<CustomTagVo> tags = new ArrayList<>();
        // Preorder: the node comes before its subtree. ObjectRef leaves have null customTags and
        // add only themselves.
        tags.add(node);
        if (node.getCustomTags() != null) {
            for (CustomTagVo child : node.getCustomTags()) {
                tags.addAll(flattenTags(child));
            }
        }
        return tags;
    }

    /**
     * 语义树 XML 转为标签树，供前端展示
     */
    public static CustomTagVo convert(String xml) throws DocumentException {
        // Same as parseTagVo with no blocks, so ObjectRef content is never filled.
        return parseTagVo(xml);
    }
}
