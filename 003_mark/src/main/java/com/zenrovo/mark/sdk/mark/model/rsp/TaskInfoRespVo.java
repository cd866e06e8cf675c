/*
 * Response data for an annotation task: its ids, type and recognition settings, file path, file
 * count and size, status and role, with its subtasks nested as a list of SubTaskInfoVo.
 */
package com.zenrovo.mark.sdk.mark.model.rsp;

import java.util.List;

import lombok.Data;

@Data
public class TaskInfoRespVo {

    /**
     * 标注任务id
     */
    private String taskId;

    /**
     * 任务名称
     */
    private String name;

    /**
     * 任务类型
     */
    private String type;

    /**
     * 识别类型
     */
    private String ruleType;

    /**
     * 施行ocr 注意存储的是字符串
     */
    private String openOcr;


    /**
     * 文件所在路径
     */
    private String path;

    /**
     * 语义树id
     */
    private String semanticTreeId;

    /**
     *  用户id
     */
    private String userId;

    /**
     *  对应的子任务状态
     */
    private String taskStatus;

    /**
     * 文件数量
     */
    private Integer fileCount;

    /**
     * 文件大小
     */
    private Long fileSize;

    /**
     * 任务的角色
     */
    private String role;


    /**
     * 子任务集合
     */
    private List<SubTaskInfoVo> subTaskList;
}
