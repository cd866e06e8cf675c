/*
 * Data for one page annotation written as an OFD Annot element. It holds display flags and
 * metadata, and an appearance made of a boundary and a list of drawn blocks. Each block carries
 * its own boundary, stroke style and abbreviated path data.
 */
package com.zenrovo.mark.sdk.mark.model;

import java.util.List;

import lombok.Data;

/**
 * 页面注释（用户在页面上框选的区域），写入 OFD 的 Annot 元素
 */
@Data
public class Annotation {

    /**
     * 前端临时ID，语义标签的值引用它，写入后替换为 Annot 的 ID
     */
    private String tmpId;

    /**
     * 所在页面ID
     */
    private Long pageId;

    private String type;

    private String subtype;

    private String creator;

    private String lastModDate;

    private Boolean visible;

    private Boolean print;

    private Boolean noZoom;

    private Boolean noRotate;

    private Boolean readOnly;

    private Appearance appearance;

    @Data
    public static class Appearance {

        private String boundary;

        /**
         * A single list holds the appearance blocks whatever their kind, each with the same
         * PageBlock fields.
         */
        private List<PageBlock> textObjectOrPathObjectOrImageObject;

        @Data
        public static class PageBlock {

            private String boundary;

            private Boolean stroke;

            private Double lineWidth;

            private String abbreviatedData;

            private String strokeColor;
        }
    }
}
