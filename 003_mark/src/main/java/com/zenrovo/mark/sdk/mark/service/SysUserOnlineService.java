package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysUserOnlineEntity;

import java.util.List;

/**
 * <p>
 * 描述：用户在线状态服务接口
 * </p>
 *
 */
public interface SysUserOnlineService extends IService<SysUserOnlineEntity> {

    /**
     * 保存用户在线状态
     *
     * @param sysUserOnlineEntity 用户在线状态实体
     */
    void saveOnlineUser(SysUserOnlineEntity sysUserOnlineEntity);

    /**
     * 根据Token获取在线用户信息
     *
     * @param token JWT Token
     * @return 用户在线状态实体
     */
    SysUserOnlineEntity getOnlineUserByToken(String token);

    /**
     * 根据用户ID获取在线状态列表
     *
     * @param userId 用户ID
     * @return 在线状态列表
     */
    List<SysUserOnlineEntity> getOnlineUsersByUserId(String userId);

    /**
     * 强制下线
     *
     * @param token JWT Token
     */
    void forceLogout(String token);

    /**
     * 清理过期的在线记录
     */
    void cleanExpiredUsers();
}
