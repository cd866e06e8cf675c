/*
 * Records user login and logout events and serves a filtered, paged view of them. recordLoginLog
 * inserts a row stamped with the current time and returns its generated id. recordLogoutLog later
 * closes the newest row for that user whose logout time is still empty. queryLoginLogList builds
 * optional filters on username, status and an inclusive login-time window. It parses the time
 * bounds through parseDateTime, which tries the FORMATTERS array in order, and maps each page
 * record to LoginLogVo.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysLoginLogMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysLoginLogEntity;
import com.zenrovo.mark.sdk.mark.model.request.LoginLogQueryRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.LoginLogVo;
import com.zenrovo.mark.sdk.mark.service.SysLoginLogService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Service;

/**
 * 登录日志服务实现类
 * 提供登录日志记录和查询服务实现
 * 
 */
@Service
public class SysLoginLogServiceImpl extends ServiceImpl<SysLoginLogMapper, SysLoginLogEntity> 
        implements SysLoginLogService {
    
    // 支持的时间格式
    private static final DateTimeFormatter[] FORMATTERS = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),           // 标准格式
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S"),         // 1位毫秒
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS"),        // 2位毫秒
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),       // 3位毫秒
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,                        // ISO格式 yyyy-MM-ddTHH:mm:ss
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),        // ISO格式简化
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.S"),      // ISO格式1位毫秒
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SS"),     // ISO格式2位毫秒
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")     // ISO格式3位毫秒
    };

    /**
     * All descriptive fields come from the caller and are stored as given; only the id and login
     * time are produced here.
     */
    @Override
    public String recordLoginLog(String userId, String username, Integer loginStatus, String loginType,
                               String ipAddress, String browser, String os, String device,
                               String location, String loginMessage, String token) {
        SysLoginLogEntity loginLog = new SysLoginLogEntity();
        // The generated id is returned so the caller can refer to this login record later.
        String logId = IdUtil.fastSimpleUUID();
        loginLog.setId(logId);
        loginLog.setUserId(userId);
        loginLog.setUsername(username);
        // Login time is the server clock at the moment of recording, not a caller-supplied value.
        loginLog.setLoginTime(LocalDateTime.now());
        loginLog.setLoginStatus(loginStatus);
        loginLog.setLoginType(loginType);
        loginLog.setIpAddress(ipAddress);
        loginLog.setBrowser(browser);
        loginLog.setOs(os);
        loginLog.setDevice(device);
        loginLog.setLocation(location);
        loginLog.setLoginMessage(loginMessage);
        loginLog.setToken(token);
        
        this.save(loginLog);
        return logId;
    }

    @Override
    public void recordLogoutLog(String userId, String logoutType) {
        // 查找最近的一条登录记录并更新退出时间
        LambdaQueryWrapper<SysLoginLogEntity> wrapper = new LambdaQueryWrapper<>();
        // Only rows still open (null logoutTime) qualify, newest login first. LIMIT 1 is appended
        // as raw SQL, so at most one row reaches getOne. If the user has several open sessions,
        // each call closes only the most recent one.
        wrapper.eq(SysLoginLogEntity::getUserId, userId)
               .isNull(SysLoginLogEntity::getLogoutTime)
               .orderByDesc(SysLoginLogEntity::getLoginTime)
               .last("LIMIT 1");
        
        // With no open session nothing is updated and no error is raised.
        SysLoginLogEntity loginLog = this.getOne(wrapper);
        if (loginLog != null) {
            loginLog.setLogoutTime(LocalDateTime.now());
            loginLog.setLogoutType(logoutType);
            this.updateById(loginLog);
        }
    }

    @Override
    public IPage<LoginLogVo> queryLoginLogList(LoginLogQueryRequest request) {
        // pageNum and pageSize must be non-null, because intValue is called on them directly.
        Page<SysLoginLogEntity> page = new Page<>(request.getPageNum().intValue(), request.getPageSize().intValue());
        
        LambdaQueryWrapper<SysLoginLogEntity> wrapper = new LambdaQueryWrapper<>();
        
        // 用户名模糊查询
        if (StrUtil.isNotBlank(request.getUsername())) {
            // like wraps the value in wildcards on both sides, so any substring of the username
            // matches.
            wrapper.like(SysLoginLogEntity::getUsername, request.getUsername());
        }
        
        // 登录状态查询
        if (request.getLoginStatus() != null) {
            wrapper.eq(SysLoginLogEntity::getLoginStatus, request.getLoginStatus());
        }
        
        // 登录时间范围查询
        if (StrUtil.isNotBlank(request.getStartTime())) {
            // Both time bounds are inclusive (ge and le). A string that no formatter accepts
            // throws DateTimeParseException out of this method.
            wrapper.ge(SysLoginLogEntity::getLoginTime, parseDateTime(request.getStartTime()));
        }
        if (StrUtil.isNotBlank(request.getEndTime())) {
            wrapper.le(SysLoginLogEntity::getLoginTime, parseDateTime(request.getEndTime()));
        }
        
        // 按登录时间倒序
        wrapper.orderByDesc(SysLoginLogEntity::getLoginTime);
        
        // page runs the count and the limited select for the requested page. convert maps only the
        // records and keeps the total and page numbers.
        Page<SysLoginLogEntity> result = this.page(page, wrapper);
        
        // 转换为VO
        return result.convert(this::convertToVo);
    }
    
    /**
     * 实体转VO
     */
    private LoginLogVo convertToVo(SysLoginLogEntity entity) {
        // userId and token are not copied, so neither appears in query results.
        LoginLogVo vo = new LoginLogVo();
        vo.setId(entity.getId());
        vo.setUsername(entity.getUsername());
        vo.setLoginTime(entity.getLoginTime());
        vo.setLoginStatus(entity.getLoginStatus());
        vo.setLoginType(entity.getLoginType());
        vo.setIpAddress(entity.getIpAddress());
        vo.setBrowser(entity.getBrowser());
        vo.setOs(entity.getOs());
        vo.setDevice(entity.getDevice());
        vo.setLocation(entity.getLocation());
        vo.setLoginMessage(entity.getLoginMessage());
        vo.setLogoutTime(entity.getLogoutTime());
        vo.setLogoutType(entity.getLogoutType());
        return vo;
    }

    /**
     * 解析日期时间字符串，支持多种格式
     * 
     * @param dateTimeStr 日期时间字符串
     * @return LocalDateTime对象
     * @throws DateTimeParseException 如果所有格式都无法解析
     */
    private LocalDateTime parseDateTime(String dateTimeStr) {
        // Blank input returns null; queryLoginLogList never reaches this branch, because it checks
        // isNotBlank first.
        if (dateTimeStr == null || dateTimeStr.trim().isEmpty()) {
            return null;
        }
        
        String trimmed = dateTimeStr.trim();
        
        // 尝试使用各种格式解析
        for (DateTimeFormatter formatter : FORMATTERS) {
            try {
                // Formatters are tried in array order and the first success wins. Take a
                // space-separated value with three fraction digits: the first pattern fails on the
                // leftover fraction, the .S and .SS patterns fail on the extra digits, and the
                // .SSS pattern parses it.
                return LocalDateTime.parse(trimmed, formatter);
            } catch (DateTimeParseException e) {
                // 继续尝试下一个格式
                continue;
            }
        }
        
        // 如果所有格式都失败，抛出异常
        throw new DateTimeParseException(
            "无法解析日期时间: " + dateTimeStr + "，支持的格式: yyyy-MM-dd HH:mm:ss, yyyy-MM-dd'T'HH:mm:ss 等",
            dateTimeStr,
            0
        );
    }
    
}
