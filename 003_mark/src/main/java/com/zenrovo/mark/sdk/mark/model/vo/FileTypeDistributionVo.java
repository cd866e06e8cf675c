package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 文档类型分布视图对象
 *
 */
@Data
public class FileTypeDistributionVo {

    /**
     * 文档类型
     */
    private String fileType;

    /**
     * 文档数量
     */
    private Long fileCount;

    /**
     * 总大小
     */
    private Long totalSize;

    /**
     * 平均大小
     */
    private Double avgSize;

    /**
     * 占比
     */
    private Double percentage;
}
