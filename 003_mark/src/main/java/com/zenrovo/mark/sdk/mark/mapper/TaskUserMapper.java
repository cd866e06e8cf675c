/*
 * Supplies generic MyBatis-Plus insert, select, update and delete for TaskUserEntity rows only.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrovo.mark.sdk.mark.model.entity.TaskUserEntity;

public interface TaskUserMapper extends BaseMapper<TaskUserEntity> {


}
