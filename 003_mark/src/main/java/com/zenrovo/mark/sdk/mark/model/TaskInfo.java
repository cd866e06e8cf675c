/*
 * Plain data holder for one task and its OFDMarkTask subtasks; Lombok generates accessors,
 * equals/hashCode and empty and all-field constructors, whose parameters follow field order.
 */
package com.zenrovo.mark.sdk.mark.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.zenrovo.mark.sdk.mark.config.handle.LocalDateTimeTypeHandler;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

@SuppressWarnings("all")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaskInfo {
    private String taskId;
    private String taskName;
    private String userId;
    private String role;
    private Integer fileCount;
    private String path;
    private String ruleType;
    private String type;
    private String semanticTreeId;
    private String openOcr;
    private Long fileSize;
    private List<OFDMarkTask> subTaskList;
    /**
     * Only this field has an explicit mapping: column created_at, converted through
     * LocalDateTimeTypeHandler.
     */
    @TableField(value = "created_at", typeHandler = LocalDateTimeTypeHandler.class)
    private LocalDateTime createdAt;
    private String taskStatus;

}
