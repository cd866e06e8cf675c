package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysNoticeEntity;

/**
 * 通知公告服务接口
 */
public interface SysNoticeService extends IService<SysNoticeEntity> {
    
    /**
     * 发布公告
     * 
     * @param noticeId 公告ID
     */
    void publishNotice(String noticeId);
    
    /**
     * 撤回公告
     * 
     * @param noticeId 公告ID
     */
    void revokeNotice(String noticeId);
}
