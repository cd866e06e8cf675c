/*
 * Serves the current user's message inbox under /message: paging, detail, unread counts, marking
 * as read and deleting. Each method first reads the user id from SecurityUtil and passes it to
 * SysMessageService with any request values, so the request never names whose messages are
 * affected.
 */
package com.zenrovo.mark.sdk.mark.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.model.vo.UnreadCountVo;
import com.zenrovo.mark.sdk.mark.model.vo.UserMessageVo;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysMessageService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息通知 前端控制器
 */
@RestController
@RequestMapping("/message")
public class SysMessageController {

    /**
     * Holds all message logic; every call from this controller includes the caller's user id.
     */
    @Autowired
    private SysMessageService sysMessageService;

    /**
     * 分页查询当前用户的消息列表
     */
    @GetMapping("/list")
    @RequiresPermission("message:list")
    public ResultVo<IPage<UserMessageVo>> list(
            @RequestParam(required = false) Integer readStatus,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "10") Integer pageSize) {
        // readStatus is optional and is passed on as null when absent; pageNum and pageSize
        // default to 1 and 10.
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(sysMessageService.getUserMessagePage(userId, readStatus, pageNum, pageSize));
    }

    /**
     * 查询消息详情
     */
    @GetMapping("/detail/{messageId}")
    @RequiresPermission("message:query")
    public ResultVo<UserMessageVo> detail(@PathVariable String messageId) {
        String userId = SecurityUtil.getUserId();
        return ResultVo.success(sysMessageService.getMessageDetail(userId, messageId));
    }

    /**
     * 获取当前用户未读消息数量
     */
    @GetMapping("/unread/count")
    @RequiresPermission("message:list")
    public ResultVo<Map<String, Integer>> unreadCount() {
        String userId = SecurityUtil.getUserId();
        // The plain int is wrapped in a one-key map, so a count of 5 is returned as {"count": 5}.
        int count = sysMessageService.getUnreadCount(userId);
        Map<String, Integer> result = new HashMap<>();
        result.put("count", count);
        return ResultVo.success(result);
    }

    /**
     * 获取当前用户按类型分组的未读消息数量
     */
    @GetMapping("/unread/countByType")
    @RequiresPermission("message:list")
    public ResultVo<UnreadCountVo> unreadCountByType() {
        String userId = SecurityUtil.getUserId();
        // Unlike unreadCount, the per-type breakdown is returned as the service's UnreadCountVo
        // without any extra wrapping.
        return ResultVo.success(sysMessageService.getUnreadCountByType(userId));
    }

    /**
     * 标记单条消息为已读
     */
    @PutMapping("/read/{messageId}")
    @RequiresPermission("message:read")
    public ResultVo<Void> markAsRead(@PathVariable String messageId) {
        String userId = SecurityUtil.getUserId();
        sysMessageService.markAsRead(userId, messageId);
        return ResultVo.success();
    }

    /**
     * 标记全部消息为已读
     */
    @PutMapping("/read/all")
    @RequiresPermission("message:read")
    public ResultVo<Void> markAllAsRead() {
        // /read/all is a literal path, which Spring ranks above /read/{messageId}. PUT /read/all
        // therefore reaches this method instead of marking a single message whose id is "all".
        String userId = SecurityUtil.getUserId();
        sysMessageService.markAllAsRead(userId);
        return ResultVo.success();
    }

    /**
     * 删除消息
     */
    @DeleteMapping("/{messageId}")
    @RequiresPermission("message:delete")
    public ResultVo<Void> delete(@PathVariable String messageId) {
        String userId = SecurityUtil.getUserId();
        // Deletion is keyed by the user id and message id together. The response is success once
        // the service call returns without throwing.
        sysMessageService.deleteMessage(userId, messageId);
        return ResultVo.success();
    }
}
