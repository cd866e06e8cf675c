/*
 * Describes an annotation task to create or update, with its source settings and its
 * collaborators.
 */
package com.zenrovo.mark.sdk.mark.model.request;

import java.util.List;
import lombok.Data;

/**
 * 创建/更新标注任务请求
 */
@Data
public class CreateMarkTaskReqVo {

    private String taskId;

    private String taskName;

    /**
     * 1 上传文件任务，其他为监控路径任务
     */
    private String type;

    /**
     * 监控路径
     */
    private String path;

    /**
     * 1 按文件命名规则生成子任务
     */
    private String ruleType;

    private String semanticTreeId;

    private String openOcr;

    /**
     * 协作用户
     */
    private List<UserTaskVo> userTaskVoList;

    /**
     * One collaborator, pairing a user id with a role given as a string.
     */
    @Data
    public static class UserTaskVo {

        private String userId;

        private String role;
    }
}
