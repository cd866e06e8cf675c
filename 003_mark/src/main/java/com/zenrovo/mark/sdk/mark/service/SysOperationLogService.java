package com.zenrovo.mark.sdk.mark.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrovo.mark.sdk.mark.model.entity.SysOperationLogEntity;
import com.zenrovo.mark.sdk.mark.model.request.OperationLogQueryRequest;
import com.zenrovo.mark.sdk.mark.model.rsp.OperationLogVo;

/**
 * 操作日志服务接口
 */
public interface SysOperationLogService extends IService<SysOperationLogEntity> {

    /**
     * 记录操作日志
     */
    void recordOperationLog(String userId, String username, String module, String action, String method,
                            String requestUrl, String requestMethod, String requestParams, String responseResult,
                            String ipAddress, String location, Integer status, String errorMsg, Integer costTime);

    /**
     * 分页查询操作日志
     */
    IPage<OperationLogVo> queryOperationLogList(OperationLogQueryRequest queryRequest);
}
