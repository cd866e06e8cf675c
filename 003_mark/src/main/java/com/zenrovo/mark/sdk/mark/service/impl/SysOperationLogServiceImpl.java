/*
 * Writes one audit row per recorded operation and serves a filtered, paged view of those rows.
 * recordOperationLog copies its arguments into a new entity with a generated id and the current
 * time. queryOperationLogList adds each optional condition only when its request field is present,
 * pages the results newest first, and maps every row to OperationLogVo. The time bounds arrive as
 * strings and go through parseDateTime, which tries the FORMATTERS array in order.
 */
package com.zenrovo.mark.sdk.mark.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrovo.mark.sdk.mark.mapper.SysOperationLogMapper;
import com.zenrovo.mark.sdk.mark.model.entity.SysOperationLogEntity;
import com.zenrovo.mark.sdk.mark.model.request.OperationLogQueryRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.OperationLogVo;
import com.zenrovo.mark.sdk.mark.service.SysOperationLogService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Service;

@Service
public class SysOperationLogServiceImpl extends ServiceImpl<SysOperationLogMapper, SysOperationLogEntity> implements SysOperationLogService {

    /**
     * 支持多种日期格式
     */
    private static final DateTimeFormatter[] FORMATTERS = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.S"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SS"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")
    };

    @Override
    public void recordOperationLog(String userId, String username, String module, String action, String method,
                                   String requestUrl, String requestMethod, String requestParams, String responseResult,
                                   String ipAddress, String location, Integer status, String errorMsg, Integer costTime) {
        // The local named log is the entity being built. No argument is checked, so nulls,
        // including a null status or costTime, are stored as given.
        SysOperationLogEntity log = new SysOperationLogEntity();
        log.setId(IdUtil.fastSimpleUUID());
        log.setUserId(userId);
        log.setUsername(username);
        log.setModule(module);
        log.setAction(action);
        log.setMethod(method);
        log.setRequestUrl(requestUrl);
        log.setRequestMethod(requestMethod);
        log.setRequestParams(requestParams);
        log.setResponseResult(responseResult);
        log.setIpAddress(ipAddress);
        log.setLocation(location);
        log.setStatus(status);
        log.setErrorMsg(errorMsg);
        log.setCostTime(costTime);
        // createdAt comes from the server clock at save time, and it is the column that the
        // query's time range and ordering work on.
        log.setCreatedAt(LocalDateTime.now());
        this.save(log);
    }

    @Override
    public IPage<OperationLogVo> queryOperationLogList(OperationLogQueryRequest queryRequest) {
        Page<SysOperationLogEntity> page = new Page<>(queryRequest.getPageNum(), queryRequest.getPageSize());
        LambdaQueryWrapper<SysOperationLogEntity> wrapper = new LambdaQueryWrapper<>();

        // Blank text filters are skipped. like makes MyBatis-Plus wrap the value in wildcards on
        // both sides, so a fragment matches anywhere in the column.
        if (StrUtil.isNotBlank(queryRequest.getUsername())) {
            wrapper.like(SysOperationLogEntity::getUsername, queryRequest.getUsername());
        }

        if (StrUtil.isNotBlank(queryRequest.getModule())) {
            wrapper.like(SysOperationLogEntity::getModule, queryRequest.getModule());
        }

        if (StrUtil.isNotBlank(queryRequest.getAction())) {
            wrapper.like(SysOperationLogEntity::getAction, queryRequest.getAction());
        }

        // A null status means no status condition, so rows of every status are returned.
        if (queryRequest.getStatus() != null) {
            wrapper.eq(SysOperationLogEntity::getStatus, queryRequest.getStatus());
        }

        if (StrUtil.isNotBlank(queryRequest.getStartTime())) {
            // Both bounds are inclusive (ge/le). An unparseable string throws
            // DateTimeParseException out of the query instead of being ignored.
            wrapper.ge(SysOperationLogEntity::getCreatedAt, parseDateTime(queryRequest.getStartTime()));
        }

        if (StrUtil.isNotBlank(queryRequest.getEndTime())) {
            wrapper.le(SysOperationLogEntity::getCreatedAt, parseDateTime(queryRequest.getEndTime()));
        }

        // Ordering by createdAt descending puts the newest operations on the first page.
        wrapper.orderByDesc(SysOperationLogEntity::getCreatedAt);

        IPage<SysOperationLogEntity> entityPage = this.page(page, wrapper);
        // convert keeps the page's paging figures and maps each record. userId, method,
        // requestParams and responseResult are not copied into the VO.
        return entityPage.convert(this::convertToVo);
    }

    /**
     * 转换为VO
     * @param entity 实体
     * @return VO
     */
    private OperationLogVo convertToVo(SysOperationLogEntity entity) {
        OperationLogVo vo = new OperationLogVo();
        vo.setId(entity.getId());
        vo.setUsername(entity.getUsername());
        vo.setModule(entity.getModule());
        vo.setAction(entity.getAction());
        vo.setRequestUrl(entity.getRequestUrl());
        vo.setRequestMethod(entity.getRequestMethod());
        vo.setIpAddress(entity.getIpAddress());
        vo.setLocation(entity.getLocation());
        vo.setStatus(entity.getStatus());
        vo.setErrorMsg(entity.getErrorMsg());
        vo.setCostTime(entity.getCostTime());
        vo.setCreatedAt(entity.getCreatedAt());
        return vo;
    }

    /**
     * 解析日期时间字符串，支持多种格式
     * @param dateTimeStr 日期时间字符串
     * @return LocalDateTime对象
     */
    private LocalDateTime parseDateTime(String dateTimeStr) {
        // This guard only matters for other callers, because queryOperationLogList already skips
        // blank strings before calling.
        if (dateTimeStr == null || dateTimeStr.trim().isEmpty()) {
            return null;
        }

        String trimmedStr = dateTimeStr.trim();

        // 尝试使用不同的格式解析
        for (DateTimeFormatter formatter : FORMATTERS) {
            try {
                // The method returns on the first formatter that parses; a failure is swallowed so
                // that the next formatter gets a try.
                return LocalDateTime.parse(trimmedStr, formatter);
            } catch (DateTimeParseException ignored) {
                // 继续尝试下一种格式
            }
        }

        // 所有格式都不匹配，抛出异常
        throw new DateTimeParseException("无法解析日期时间: " + dateTimeStr + "，支持的格式: yyyy-MM-dd HH:mm:ss, yyyy-MM-dd'T'HH:mm:ss 等", dateTimeStr, 0);
    }
}
