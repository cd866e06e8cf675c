/*
 * Single-bit product flags matched against the mask in a license; Process.verify accepts a product
 * when mask & code equals its code.
 */
package com.zenrovo.mark.sdk.mark.license;

/**
 * @desc: 产品类型
 */
public enum ProductType {
    /**
     * Sets bits 0 to 27, covering every flag below, so ALL passes only when the mask has all of
     * those bits.
     */
    ALL(0xFFFFFFF),
    FAST_CONVERT(0x01),
    OFD_TO_IMG(0x02),
    OCR(0x04),
    /**
     * html2pdf
     */
    HTML_TO_PDF(0x08),

    SC_READER(0x10),
    DATA_DEEP_PROCESS(0x20),
    SIGNATURE(0x40),
    PDF_TO_OFD(0x80),
    IMAGE_TO_OFD(0x100),
    PACKAGING_TOOL(0x200), //打包工具

    SIGNATURE_MIDDLEWARE(0x400), //签章中间件

    OFFICE_TO_OFD_PRODUCT_TYPE(0x800),


    OFD_MERGE_PRODUCT_TYPE(0x1000),

    /**
     * doc2pdf 开关
     */
    DOC_TO_PDF(0x10000),

    /**
     * xls2pdf 开关
     */
    XLS_TO_PDF(0x20000),

    /**
     * ppt2pdf 开关
     */
    PPT_TO_PDF(0x40000),

    /**
     * ofd2pdf 开关
     */
    OFD_TO_PDF(0x80000),

    /**
     * pdf2img 开关
     */
    PDF_TO_IMAGE(0x100000),

    /**
     * ofd处理
     */
    OFD_PROCESS(0x200000),

    /**
     * pdf处理
     */
    PDF_PROCESS(0x400000),

    /**
     * 图片转PDF
     */
    IMAGE_TO_PDF(0x800000)

    ;

    private int code;

    ProductType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
