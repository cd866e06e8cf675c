/*
 * Recursive semantic tag node with a name, namespace, value, page reference and origin; nested
 * tags sit under customTags.
 */
package com.zenrovo.mark.sdk.mark.model;

import java.util.List;

import lombok.Data;

/**
 * 语义消息（自定义标签）节点；ObjectRef 叶子节点的 val 为被引用对象的ID
 */
@Data
public class CustomTagVo {

    private String name;

    /**
     * 命名空间，形如 前缀:URI
     */
    private String namespace;

    private String val;

    private String pageRef;

    private String type;

    /**
     * ai 或 user
     */
    private String createBy;

    /**
     * 引用对象的文本
     */
    private String content;

    private List<CustomTagVo> customTags;

    /**
     * 深度优先查找名称为 name 的节点，找不到时返回 null
     */
    public static CustomTagVo findCustomTagVoByName(CustomTagVo node, String name) {
        // A null node ends that branch; name itself must not be null, or equals throws.
        if (node == null) {
            return null;
        }
        if (name.equals(node.getName())) {
            return node;
        }
        // Pre-order search: a node is tested before its children, so when names repeat the first
        // match in child order wins.
        if (node.getCustomTags() != null) {
            for (CustomTagVo child : node.getCustomTags()) {
                CustomTagVo found = findCustomTagVoByName(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
