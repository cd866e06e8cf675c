/*
 * Stores in-app messages in two tables: one message row per send, plus one link row per recipient
 * that holds that recipient's read flag. sendMessage writes both tables, and the two
 * task-notification methods build a title and content and delegate to it. Reads go through the
 * link rows. Paging and detail come from custom mapper queries and then get a type description
 * from MessageType. The unread breakdown loads the unread link rows first and then their messages.
 * A read status of 0 means unread and 1 means read: sendMessage writes 0, the count methods filter
 * on 0, and markAsRead flips it to 1 with a read time.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.constants.BizType;
import com.zenrovo.mark.sdk.mark.constants.MessageType;
import com.zenrovo.mark.sdk.mark.mapper.SysMessageMapper;
import com.zenrovo.mark.sdk.mark.mapper.SysUserMessageMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysMessageEntity;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserMessageEntity;
import com.zenrovo.mark.sdk.mark.model.vo.UnreadCountVo;
import com.zenrovo.mark.sdk.mark.model.vo.UserMessageVo;
import com.zenrovo.mark.sdk.mark.service.SysMessageService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SysMessageServiceImpl extends ServiceImpl<SysMessageMapper, SysMessageEntity>
        implements SysMessageService {

    private static final Logger log = LoggerFactory.getLogger(SysMessageServiceImpl.class);

    @Autowired
    private SysUserMessageMapper sysUserMessageMapper;

    @Override
    @Transactional
    public void sendMessage(String title, String content, Integer messageType, String bizType,
                           String bizId, String senderId, String senderName, List<String> userIds) {
        // A blank title or a null or empty recipient list returns without writing anything or
        // raising an error, so a caller cannot tell a skipped send from a completed one.
        if (StrUtil.isBlank(title) || userIds == null || userIds.isEmpty()) {
            return;
        }

        // 创建消息
        SysMessageEntity message = new SysMessageEntity();
        // The message is saved before the loop because each link row copies its generated id.
        // Under @Transactional, a runtime exception from any later insert rolls back the message
        // and every link row written so far.
        message.setId(IdUtil.fastSimpleUUID());
        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageType(messageType);
        message.setBizType(bizType);
        message.setBizId(bizId);
        message.setSenderId(senderId);
        message.setSenderName(senderName);
        message.setStatus(1);
        message.setCreatedAt(LocalDateTime.now());
        this.save(message);

        // 创建用户消息关联
        for (String userId : userIds) {
            SysUserMessageEntity userMessage = new SysUserMessageEntity();
            userMessage.setId(IdUtil.fastSimpleUUID());
            userMessage.setMessageId(message.getId());
            userMessage.setUserId(userId);
            // Every recipient starts unread (0), which is the value getUnreadCount and
            // getUnreadCountByType look for and the one markAsRead requires before it updates.
            userMessage.setReadStatus(0);
            userMessage.setCreatedAt(LocalDateTime.now());
            sysUserMessageMapper.insert(userMessage);
        }

        log.info("发送消息成功, title={}, userIds={}", title, userIds);
    }

    @Override
    public void sendTaskSuccessNotification(String taskId, String taskName, String operatorUserId, String operatorName) {
        // The operator is both the sender and the only recipient, so the notice lands in the
        // submitter's own inbox; for taskName "A" the content embeds 【A】.
        String title = "任务执行成功";
        String content = String.format("您提交的任务【%s】已成功完成。", taskName);
        sendMessage(title, content, MessageType.TASK_SUCCESS.getCode(), BizType.TASK.getCode(),
                taskId, operatorUserId, operatorName, Collections.singletonList(operatorUserId));
    }

    @Override
    public void sendTaskFailedNotification(String taskId, String taskName, String operatorUserId,
                                          String operatorName, String failedReason) {
        String title = "任务执行失败";
        // A blank failedReason is replaced by a fixed placeholder, so the sentence never ends with
        // an empty reason.
        String content = String.format("您提交的任务【%s】执行失败，原因：%s",
                taskName, StrUtil.isBlank(failedReason) ? "未知错误" : failedReason);
        sendMessage(title, content, MessageType.TASK_FAILED.getCode(), BizType.TASK.getCode(),
                taskId, operatorUserId, operatorName, Collections.singletonList(operatorUserId));
    }

    @Override
    public IPage<UserMessageVo> getUserMessagePage(String userId, Integer readStatus, Integer pageNum, Integer pageSize) {
        // pageNum and pageSize go straight into the Page. The mapper query filters by userId and
        // readStatus, and the returned records are then enriched in place before the page is
        // handed back.
        Page<UserMessageVo> page = new Page<>(pageNum, pageSize);
        IPage<UserMessageVo> resultPage = sysUserMessageMapper.selectUserMessagePage(page, userId, readStatus);

        // 填充messageTypeDesc字段
        resultPage.getRecords().forEach(this::fillMessageTypeDesc);

        return resultPage;
    }

    @Override
    public UserMessageVo getMessageDetail(String userId, String messageId) {
        UserMessageVo detail = sysUserMessageMapper.selectUserMessageDetail(userId, messageId);

        // 填充messageTypeDesc字段
        if (detail != null) {
            fillMessageTypeDesc(detail);
        }

        return detail;
    }

    /**
     * 填充消息类型描述
     *
     * @param vo 消息详情
     */
    private void fillMessageTypeDesc(UserMessageVo vo) {
        // A null type, or a code that getByCode does not resolve, leaves messageTypeDesc as the
        // mapper returned it instead of clearing it.
        if (vo != null && vo.getMessageType() != null) {
            MessageType messageType = MessageType.getByCode(vo.getMessageType());
            if (messageType != null) {
                vo.setMessageTypeDesc(messageType.getDesc());
            }
        }
    }

    @Override
    public int getUnreadCount(String userId) {
        return sysUserMessageMapper.countUnreadByUserId(userId);
    }

    @Override
    public UnreadCountVo getUnreadCountByType(String userId) {
        // All counters start at zero, so a user with no unread rows still gets a fully populated
        // object from the early return below.
        UnreadCountVo unreadCountVo = new UnreadCountVo();
        unreadCountVo.setTotal(0);
        unreadCountVo.setTaskSuccess(0);
        unreadCountVo.setTaskFailed(0);
        unreadCountVo.setTaskSubmit(0);
        unreadCountVo.setSystem(0);

        // 查询所有未读消息
        LambdaQueryWrapper<SysUserMessageEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysUserMessageEntity::getUserId, userId)
                .eq(SysUserMessageEntity::getReadStatus, 0);
        List<SysUserMessageEntity> userMessages = sysUserMessageMapper.selectList(wrapper);

        if (userMessages.isEmpty()) {
            return unreadCountVo;
        }

        // 获取所有未读消息ID
        List<String> messageIds = userMessages.stream()
                .map(SysUserMessageEntity::getMessageId)
                .collect(Collectors.toList());

        // 批量查询消息详情
        LambdaQueryWrapper<SysMessageEntity> messageWrapper = new LambdaQueryWrapper<>();
        // Messages are fetched in one IN query over the collected ids rather than one query per
        // link row; a link row whose message row is not returned adds nothing to any counter.
        messageWrapper.in(SysMessageEntity::getId, messageIds);
        List<SysMessageEntity> messages = this.list(messageWrapper);

        // 按类型统计
        int total = 0;
        int taskSuccess = 0;
        int taskFailed = 0;
        int taskSubmit = 0;
        int system = 0;

        // Each returned message adds to total, and a type outside the four known codes counts only
        // there. Example: unread messages of types success, success and system give total 3,
        // taskSuccess 2, system 1 and the others 0.
        for (SysMessageEntity message : messages) {
            total++;
            if (message.getMessageType().equals(MessageType.TASK_SUCCESS.getCode())) {
                taskSuccess++;
            } else if (message.getMessageType().equals(MessageType.TASK_FAILED.getCode())) {
                taskFailed++;
            } else if (message.getMessageType().equals(MessageType.TASK_SUBMIT.getCode())) {
                taskSubmit++;
            } else if (message.getMessageType().equals(MessageType.SYSTEM.getCode())) {
                system++;
            }
        }

        unreadCountVo.setTotal(total);
        unreadCountVo.setTaskSuccess(taskSuccess);
        unreadCountVo.setTaskFailed(taskFailed);
        unreadCountVo.setTaskSubmit(taskSubmit);
        unreadCountVo.setSystem(system);

        return unreadCountVo;
    }

    @Override
    @Transactional
    public void markAsRead(String userId, String messageId) {
        LambdaQueryWrapper<SysUserMessageEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(SysUserMessageEntity::getUserId, userId)
                .eq(SysUserMessageEntity::getMessageId, messageId);
        // When no row matches, nothing happens. Only an unread row is updated, so readAt keeps the
        // time of the first read and repeated calls write nothing.
        SysUserMessageEntity userMessage = sysUserMessageMapper.selectOne(wrapper);
        if (userMessage != null && userMessage.getReadStatus() == 0) {
            userMessage.setReadStatus(1);
            userMessage.setReadAt(LocalDateTime.now());
            sysUserMessageMapper.updateById(userMessage);
        }
    }

    @Override
    @Transactional
    public void markAllAsRead(String userId) {
        // The user id goes directly to the mapper's own statement; this method adds no check or
        // filtering of its own.
        sysUserMessageMapper.markAllAsRead(userId);
    }

    @Override
    @Transactional
    public void deleteMessage(String userId, String messageId) {
        // Both ids are passed to the mapper statement as given, with no lookup beforehand, so the
        // outcome for an unknown pair depends only on that statement.
        sysUserMessageMapper.deleteByUserId(userId, messageId);
    }
}
