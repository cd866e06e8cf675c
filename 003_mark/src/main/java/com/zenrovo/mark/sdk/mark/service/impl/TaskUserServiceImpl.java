package com.zenrovo.mark.sdk.mark.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.TaskUserMapper;
import com.zenrovo.mark.sdk.mark.model.entity.TaskUserEntity;
import com.zenrovo.mark.sdk.mark.service.TaskUserService;

import org.springframework.stereotype.Service;

/**
 * 任务参与用户
 */
@Service
public class TaskUserServiceImpl extends ServiceImpl<TaskUserMapper, TaskUserEntity> implements TaskUserService {
}
