/*
 * Keeps one row per login session, keyed by token, and ends sessions by deleting rows. Login saves
 * a record, lookups go by token or by user, and forceLogout removes one token's row. A job every
 * 60,000 ms deletes rows whose expire time has passed. A token is only honoured while its row
 * exists, so both removal paths act as logout.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysUserOnlineMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserOnlineEntity;
import com.zenrovo.mark.sdk.mark.service.SysUserOnlineService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 在线用户：登录成功时写入，Token 只在其在线记录存在时有效
 */
@Service
public class SysUserOnlineServiceImpl extends ServiceImpl<SysUserOnlineMapper, SysUserOnlineEntity> implements SysUserOnlineService {

    @Override
    public void saveOnlineUser(SysUserOnlineEntity sysUserOnlineEntity) {
        // An ID is generated only when the caller left it null, so a caller-supplied ID is kept as
        // is.
        if (sysUserOnlineEntity.getId() == null) {
            sysUserOnlineEntity.setId(IdUtil.fastSimpleUUID());
        }
        this.save(sysUserOnlineEntity);
    }

    @Override
    public SysUserOnlineEntity getOnlineUserByToken(String token) {
        // The false flag makes getOne return the first row instead of throwing when a token
        // matches several rows. It returns null when none match.
        return this.getOne(new LambdaQueryWrapper<SysUserOnlineEntity>().eq(SysUserOnlineEntity::getToken, token), false);
    }

    @Override
    public List<SysUserOnlineEntity> getOnlineUsersByUserId(String userId) {
        return this.list(new LambdaQueryWrapper<SysUserOnlineEntity>().eq(SysUserOnlineEntity::getUserId, userId));
    }

    @Override
    public void forceLogout(String token) {
        this.remove(new LambdaQueryWrapper<SysUserOnlineEntity>().eq(SysUserOnlineEntity::getToken, token));
    }

    @Override
    @Scheduled(fixedRate = 60_000) // 每分钟清理一次
    public void cleanExpiredUsers() {
        // Deletes rows whose expireTime is strictly before now. A row with a null expireTime never
        // satisfies lt, so the job never removes it.
        this.remove(new LambdaQueryWrapper<SysUserOnlineEntity>().lt(SysUserOnlineEntity::getExpireTime, LocalDateTime.now()));
    }
}
