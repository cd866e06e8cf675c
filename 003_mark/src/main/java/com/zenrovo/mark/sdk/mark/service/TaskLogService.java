package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.OFDMarkTask;
import com.zenrovo.mark.sdk.mark.model.entity.TaskLogEntity;
import com.zenrovo.mark.sdk.mark.model.request.TaskLogRequestVo;
import com.zenrovo.mark.sdk.mark.model.rsp.TaskLogRepVo;

public interface TaskLogService extends IService<TaskLogEntity> {
    /**
     * Two overloads: one takes a sub task, the other a task ID; both then take the operating user
     * ID, the action and the detail.
     */
    void createTaskLog(OFDMarkTask ofdMarkTask, String userId, String action, String detail);

    void createTaskLog(String taskId, String userId, String action, String detail);

    IPage<TaskLogRepVo> taskLog(TaskLogRequestVo taskLogRequestVo, String userId);
}
