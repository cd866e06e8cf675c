/*
 * Semantic tree node with a name, child nodes and object references; the DOM attributes are left
 * out of JSON.
 */
package com.zenrovo.mark.sdk.mark.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;

import lombok.Data;

/**
 * 语义树节点：节点名即概念名，叶子节点挂载标注得到的对象引用
 */
@Data
public class CustomTagTreeNode {

    private String nodeName;

    @JsonIgnore
    private NamedNodeMap attributes;

    /**
     * children starts as an empty list, but objectRefs starts null.
     */
    private List<CustomTagTreeNode> children = new ArrayList<>();

    private List<ObjectRef> objectRefs;
}
