package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.TaskUserEntity;

/**
 * 任务用户服务接口
 *
 */
public interface TaskUserService extends IService<TaskUserEntity> {
}
