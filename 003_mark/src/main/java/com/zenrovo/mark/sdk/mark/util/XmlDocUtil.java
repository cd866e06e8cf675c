/*
 * Thin helpers over dom4j for parsing XML text, starting a document with a root element, and
 * building elements either detached or attached to a parent. resolveLoc turns a location attribute
 * into a package path with no leading slash, in the form that OfdPathUtil produces.
 */
package com.zenrovo.mark.sdk.mark.util;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * dom4j 文档与元素的创建、解析
 */
public class XmlDocUtil {

    private XmlDocUtil() {
    }

    public static Document parseXml(String xml) throws DocumentException {
        // Malformed text propagates as DocumentException.
        return DocumentHelper.parseText(xml);
    }

    public static Document newDocument(String rootName) {
        Document document = DocumentHelper.createDocument();
        document.addElement(rootName);
        return document;
    }

    public static Document newDocument(String rootName, Namespace namespace) {
        Document document = DocumentHelper.createDocument();
        // Unlike the one-argument overload, the root is built from a QName, so it carries the
        // given namespace.
        document.add(DocumentHelper.createElement(QName.get(rootName, namespace)));
        return document;
    }

    public static Element createElement(String name) {
        // The element is detached; the caller must add it to a parent or a document.
        return DocumentHelper.createElement(name);
    }

    public static Element createElement(String name, String text) {
        Element element = DocumentHelper.createElement(name);
        element.setText(text);
        return element;
    }

    /**
     * 新建元素并加到 parent 之下
     */
    public static Element newElement(Element parent, String name) {
        // Returns the new child rather than the parent, so calls can be chained to build deeper
        // levels.
        return parent.addElement(name);
    }

    /**
     * 新建带属性的元素；值为 null 的属性不写
     */
    public static Element newElement(String name, Map<String, String> attributes) {
        Element element = DocumentHelper.createElement(name);
        // Attributes are added in the map's iteration order. A null value is skipped, so an
        // optional attribute can be passed as null without writing an empty attribute.
        attributes.forEach((key, value) -> {
            if (value != null) {
                element.addAttribute(key, value);
            }
        });
        return element;
    }

    /**
     * 将 loc 相对目录 basePath 解析为包内路径；以 / 开头的 loc 为包内绝对路径
     */
    public static String resolveLoc(String basePath, String loc) {
        if (loc.startsWith("/")) {
            return OfdPathUtil.normalizePath(loc);
        }
        // basePath is a directory, unlike the reference file used by OfdPathUtil.resolvePath. A
        // null or empty base leaves loc as is. For example, base "Doc_0/Pages" with
        // "Page_0/Content.xml" gives "Doc_0/Pages/Page_0/Content.xml".
        return OfdPathUtil.normalizePath(basePath == null || basePath.isEmpty() ? loc : basePath + "/" + loc);
    }
}
