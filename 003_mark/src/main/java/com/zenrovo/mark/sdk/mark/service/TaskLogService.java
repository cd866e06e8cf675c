package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.entity.TaskLogEntity;
import com.zenrovo.mark.sdk.mark.model.request.TaskLogRequestVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskLogRepVo;

public interface TaskLogService extends IService<TaskLogEntity> {
    /**
     * Two overloads: one takes a task object, user type and remarks; the other a task ID, user
     * name and content.
     */
    void createTaskLog(OFDMarkTask ofdMarkTask, String userType, String userId, String remarks);

    void createTaskLog(String taskId, String userId, String userName, String content);

    IPage<TaskLogRepVo> taskLog(TaskLogRequestVo taskLogRequestVo, String userId);
}
