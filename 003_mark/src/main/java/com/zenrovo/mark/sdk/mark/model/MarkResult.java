/*
 * Describes one marking hit: level keyword and id, the full line, the red-highlighted content with
 * its character range in that line, and page id.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.Data;
import lombok.ToString;

/**
 * Snake-case index fields give Lombok accessors such as getStart_index.
 */
@Data
@ToString
public class MarkResult {

    /**
     * 展示层级关键字，如 段，款，项，目等
     */
    private String concept;

    /**
     * 展示层级的id
     */
    private Long id;

    /**
     * 展示层级对应的完整一行段落内容
     */
    private String line;

    /**
     * 展示关联的层级关键字，在一行中的开始字符索引
     */
    private Integer start_index;

    /**
     * 命中后标红的内容
     */
    private String content;

    /**
     * 展示关联的层级关键字，在一行中的结束字符索引
     */
    private Integer end_index;

    /**
     * 该内容所在页面的id
     */
    private Integer pageId;
}
