/*
 * Describes one text line of a page: its line number, page number, text and index models.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.Data;

import java.util.List;

@Data
public class PageLineContentModel {
    private Integer lineNumber;
    private Long pageNumber;
    private String content;
    private List<TextIndexModel> textIndexModels;
}
