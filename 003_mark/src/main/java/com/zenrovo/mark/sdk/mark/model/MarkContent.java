/*
 * Carries one mark request's uploaded OFD file, semantic-tree text and OCR switch.
 */
package com.zenrovo.mark.sdk.mark.model;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.ToString;
import org.springframework.web.multipart.MultipartFile;

@Data
@ToString
public class MarkContent {

    /**
     * ofd文件对象
     */
    private MultipartFile file;

    /**
     * 语义树内容
     */
    @NotBlank(message = "语义树内容不能为空")
    private String semanticTreeContent;

    /**
     * 非必填，默认不开启OCR识别
     */
    private Integer openOcr = 0;
}
