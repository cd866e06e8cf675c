/*
 * Plain Lombok data holder for one indexed piece of page text, with position and size kept as
 * strings.
 */
package com.zenrovo.mark.sdk.mark.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@SuppressWarnings("all")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TextIndexModel {

        private Integer index;
        private Long pageNumber;
        private String txt;
        private Long pageId;
        private Long id;
        private String x;
        private String y;
        private String size;

}
