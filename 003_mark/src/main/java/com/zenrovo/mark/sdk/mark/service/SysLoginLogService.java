package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysLoginLogEntity;
import com.zenrovo.mark.sdk.mark.model.request.LoginLogQueryRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.LoginLogVo;

/**
 * 系统登录日志服务接口
 */
public interface SysLoginLogService extends IService<SysLoginLogEntity> {
    
    /**
     * 记录登录日志
     * 
     * @param userId 用户ID
     * @param username 用户名
     * @param loginStatus 登录状态
     * @param loginType 登录类型
     * @param ipAddress IP地址
     * @param browser 浏览器类型
     * @param os 操作系统
     * @param device 设备信息
     * @param location 登录地点
     * @param loginMessage 登录消息
     * @param token 令牌
     * @return 登录日志ID
     */
    String recordLoginLog(String userId, String username, Integer loginStatus,
                         String loginType, String ipAddress, String browser, String os,
                         String device, String location,
                         String loginMessage, String token);
    
    /**
     * 记录退出登录日志
     * 
     * @param userId 用户ID
     * @param logoutType 退出类型
     */
    void recordLogoutLog(String userId, String logoutType);
    
    /**
     * 分页查询登录日志列表
     * 
     * @param queryRequest 查询请求
     * @return 登录日志分页数据
     */
    IPage<LoginLogVo> queryLoginLogList(LoginLogQueryRequest queryRequest);
}
