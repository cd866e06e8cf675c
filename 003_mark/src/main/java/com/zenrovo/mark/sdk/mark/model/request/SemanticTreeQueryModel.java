/*
 * Adds industry, tag and mode filters to the query base; equals and hashCode compare only these
 * three, ignoring inherited fields.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import com.zenrovo.mark.sdk.mark.model.BaseQueryModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class SemanticTreeQueryModel extends BaseQueryModel{
    /**
     * 行业
     */
    private Integer industry;
    /**
     * 标签
     */
    private String tag;
    /**
     * 类型
     */
    private Integer mode;
}
