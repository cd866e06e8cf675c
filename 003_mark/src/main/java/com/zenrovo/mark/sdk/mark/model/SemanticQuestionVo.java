/*
 * Pairs question content text with its anno string.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.Data;

@Data
public class SemanticQuestionVo {
    private String content;
    private String anno;
}
