package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysMessageEntity;
import com.zenrovo.mark.sdk.mark.model.vo.UnreadCountVo;
import com.zenrovo.mark.sdk.mark.model.vo.UserMessageVo;

import java.util.List;

/**
 * Service for per-user messages and notifications. sendMessage takes both a single receiverId and
 * a receiverIds list. The read, detail, mark-as-read and delete methods all take the userId
 * together with the messageId, so each call names the user whose message it acts on. Unread counts
 * come either as one total or grouped by message type.
 */
public interface SysMessageService extends IService<SysMessageEntity> {
    
    /**
     * 发送单条消息
     * 
     * @param title 消息标题
     * @param content 消息内容
     * @param messageType 消息类型
     * @param bizType 业务类型
     * @param bizId 业务ID
     * @param senderId 发送者ID
     * @param senderName 发送者名称
     * @param userIds 接收者ID列表
     */
    void sendMessage(String title, String content, Integer messageType, 
                    String bizType, String bizId, String senderId, 
                    String senderName, List<String> userIds);
    
    /**
     * 发送任务成功通知
     * 
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @param operatorUserId 操作人ID
     * @param operatorName 操作人名称
     */
    void sendTaskSuccessNotification(String taskId, String taskName, String operatorUserId, String operatorName);

    /**
     * 发送任务失败通知
     * 
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @param operatorUserId 操作人ID
     * @param operatorName 操作人名称
     * @param failedReason 失败原因
     */
    void sendTaskFailedNotification(String taskId, String taskName, String operatorUserId, 
                                   String operatorName, String failedReason);

    /**
     * 分页获取消息列表
     * 
     * @param userId 用户ID
     * @param readStatus 阅读状态（可选）
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @return 消息列表
     */
    IPage<UserMessageVo> getUserMessagePage(String userId, Integer readStatus, Integer pageNum, Integer pageSize);

    /**
     * 获取消息详情
     * 
     * @param userId 用户ID
     * @param messageId 消息ID
     * @return 消息详情
     */
    UserMessageVo getMessageDetail(String userId, String messageId);

    /**
     * 获取未读消息数量
     * 
     * @param userId 用户ID
     * @return 未读消息数量
     */
    int getUnreadCount(String userId);
    
    /**
     * 按类型获取未读消息数量
     * 
     * @param userId 用户ID
     * @return 未读消息数量（按类型分组）
     */
    UnreadCountVo getUnreadCountByType(String userId);

    /**
     * 标记消息为已读
     * 
     * @param userId 用户ID
     * @param messageId 消息ID
     */
    void markAsRead(String userId, String messageId);

    /**
     * 标记所有消息为已读
     * 
     * @param userId 用户ID
     */
    void markAllAsRead(String userId);

    /**
     * 删除消息
     * 
     * @param userId 用户ID
     * @param messageId 消息ID
     */
    void deleteMessage(String userId, String messageId);
}
