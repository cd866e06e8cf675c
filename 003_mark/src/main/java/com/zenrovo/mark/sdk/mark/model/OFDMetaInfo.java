/*
 * Carries document metadata, here just the total page count.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OFDMetaInfo {
    /**  文件总页数  **/
    private Integer numberOfPages;
}
