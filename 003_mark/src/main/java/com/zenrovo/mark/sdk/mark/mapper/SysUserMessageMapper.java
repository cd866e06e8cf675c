/*
 * Serves a user's messages: inherited BaseMapper CRUD on SysUserMessageEntity, plus custom
 * statements keyed by userId. Listing pages UserMessageVo views through a MyBatis-Plus Page,
 * optionally filtered by readStatus, and a detail query returns one view for a userId and
 * messageId pair. The remaining statements count unread messages, mark all as read, or delete one
 * message for a user, each returning an int.
 */
package com.zenrovo.mark.sdk.mark.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserMessageEntity;
import com.zenrovo.mark.sdk.mark.model.vo.UserMessageVo;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysUserMessageMapper extends BaseMapper<SysUserMessageEntity> {

    /**
     * 分页查询用户消息列表
     */
    IPage<UserMessageVo> selectUserMessagePage(Page<UserMessageVo> page,
                                                @Param("userId") String userId,
                                                @Param("readStatus") Integer readStatus);

    /**
     * 查询用户消息详情
     */
    UserMessageVo selectUserMessageDetail(@Param("userId") String userId,
                                           @Param("messageId") String messageId);

    /**
     * 获取用户未读消息数量
     */
    int countUnreadByUserId(@Param("userId") String userId);

    /**
     * 标记用户所有消息为已读
     */
    int markAllAsRead(@Param("userId") String userId);

    /**
     * 删除用户消息
     */
    int deleteByUserId(@Param("userId") String userId,
                        @Param("messageId") String messageId);
}
