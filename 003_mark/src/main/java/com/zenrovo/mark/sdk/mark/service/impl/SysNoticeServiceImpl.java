/*
 * Publishes and revokes notices by loading the row by id, setting status to 1 or 0, and writing
 * the whole entity back with updateById. An unknown id is ignored without an error, and repeating
 * either call just rewrites the same status.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysNoticeMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysNoticeEntity;
import com.zenrovo.mark.sdk.mark.service.SysNoticeService;

import org.springframework.stereotype.Service;

@Service
public class SysNoticeServiceImpl extends ServiceImpl<SysNoticeMapper, SysNoticeEntity> implements SysNoticeService {

    @Override
    public void publishNotice(String id) {
        SysNoticeEntity notice = getById(id);
        if (notice != null) {
            notice.setStatus(1);
            updateById(notice);
        }
    }

    @Override
    public void revokeNotice(String id) {
        SysNoticeEntity notice = getById(id);
        if (notice != null) {
            notice.setStatus(0);
            updateById(notice);
        }
    }
}
