package com.zenrovo.mark.sdk.mark.model.vo;

import lombok.Data;

/**
 * 文档统计视图对象
 *
 */
@Data
public class FileStatisticsVo {

    /**
     * 总文档数量
     */
    private Long totalCount;

    /**
     * 总文件大小
     */
    private Long totalSize;

    /**
     * 文件输入数量
     */
    private Long inputCount;

    /**
     * 文件输出数量
     */
    private Long outputCount;

    /**
     * 平均文件大小
     */
    private Double avgSize;

    /**
     * 今日新增文档数量
     */
    private Long todayCount;

    /**
     * 本周新增文档数量
     */
    private Long weekCount;

    /**
     * 本月新增文档数量
     */
    private Long monthCount;
}
