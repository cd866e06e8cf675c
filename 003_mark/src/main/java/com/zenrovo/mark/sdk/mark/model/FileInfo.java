/*
 * Data holder for one stored file's server id, local name and path, size, suffix, owner, task and
 * creation time.
 */
package com.zenrovo.mark.sdk.mark.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

/**
 * The all-arguments constructor takes fields in declaration order, so reordering them breaks its
 * callers.
 */
@Data
@AllArgsConstructor
@ToString
public class FileInfo {


    /**
     * 文解系统服务器上对应的fileId
     */
    private String fileId;

    /**
     * 本地的文件名称
     */
    private String fileName;

    /**
     * 本地的文件ofd文件路径
     */
    private String fileSavePath;

    /**
     * 文件大小
     */
    private Long fileSize;

    /**
     * 后缀
     */
    private String suffix;

    /**
     * 用户id
     */
    private String userId;

    /**
     * 任务编号
     */
    private String taskId;

    /**
     * 创建时间
     */
    private LocalDateTime createdAt;
}
