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
     * @param senderId 发送者ID
     * @param receiverId 接收者ID
     * @param messageType 消息类型
     * @param title 消息标题
     * @param content 消息内容
     * @param bizType 业务类型
     * @param bizId 业务ID
     * @param receiverIds 接收者ID列表
     */
    void sendMessage(String senderId, String receiverId, Integer messageType, 
                    String title, String content, String bizType, String bizId, 
                    List<String> receiverIds);
    
    /**
     * 发送任务成功通知
     * 
     * @param userId 用户ID
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @param documentName 文档名称
     */
    void sendTaskSuccessNotification(String userId, String taskId, String taskName, String documentName);

    /**
     * 发送任务失败通知
     * 
     * @param userId 用户ID
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @param documentName 文档名称
     * @param errorMessage 错误信息
     */
    void sendTaskFailedNotification(String userId, String taskId, String taskName, 
                                   String documentName, String errorMessage);

    /**
     * 分页获取消息列表
     * 
     * @param userId 用户ID
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @param messageType 消息类型（可选）
     * @return 消息列表
     */
    IPage<UserMessageVo> getUserMessagePage(String userId, Integer pageNum, Integer pageSize, Integer messageType);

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
