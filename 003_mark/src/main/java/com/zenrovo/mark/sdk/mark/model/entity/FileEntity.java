/*
 * Maps one row of the file table, describing a stored file and its owning user and task, to a
 * Lombok object for MyBatis-Plus.
 */
package com.zenrovo.mark.sdk.mark.model.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("file")
public class FileEntity {

    @TableId("file_id")
    private String fileId;

    /**
     * Fields without TableField get their column names from MyBatis-Plus's naming strategy.
     */
    private String fileName;

    private String fileSavePath;

    private Long fileSize;

    private String suffix;

    /**
     * The JSON pattern affects only Jackson output; the database value still goes through the type
     * handler.
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createdAt;

    private String userId;

    private String taskId;

    private String fileType;

}
