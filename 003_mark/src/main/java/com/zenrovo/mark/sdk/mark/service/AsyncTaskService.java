package com.zenrovo.mark.sdk.mark.service;

/**
 * 异步任务服务接口。
 */
public interface AsyncTaskService {
}
