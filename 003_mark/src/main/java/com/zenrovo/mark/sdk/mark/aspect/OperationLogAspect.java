/*
 * Records an audit entry for each call to a method carrying @OperationLog. The around advice reads
 * the annotation flags, request data (URI, HTTP method, client IP and its resolved location) and
 * the current user before running the target. It optionally serializes the arguments and the
 * result to JSON, capped at 2000 characters. In a finally block it passes all of this, with a
 * success flag, error text and elapsed milliseconds, to SysOperationLogService. Failures inside
 * that recording step are only written to the logger, so they do not change what the caller
 * receives or throws.
 */
package com.zenrovo.mark.sdk.mark.aspect;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrovo.mark.sdk.mark.annotation.OperationLog;
import com.zenrovo.mark.sdk.mark.constants.ActionType;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.SysOperationLogService;
import com.zenrovo.mark.sdk.mark.util.ClientIpUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 操作日志切面
 * 拦截标注 @OperationLog 注解的方法，记录操作日志
 */
@Aspect
@Component
public class OperationLogAspect {

    private static final Logger log = LoggerFactory.getLogger(OperationLogAspect.class);

    @Autowired
    private SysOperationLogService operationLogService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 定义切点：所有标注 @OperationLog 注解的方法
     */
    @Pointcut("@annotation(com.zenrovo.mark.sdk.mark.annotation.OperationLog)")
    public void operationLogPointcut() {
    }

    /**
     * 环绕通知：在方法执行前后记录日志
     */
    @Around("operationLogPointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        // Taken before any lookups, so the recorded time covers the advice's own preparation as
        // well as the target call.
        long startTime = System.currentTimeMillis();

        // 获取方法信息
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();

        // 获取注解
        OperationLog annotation = method.getAnnotation(OperationLog.class);
        // When the reflected method carries no annotation, the target runs and nothing is
        // recorded.
        if (annotation == null) {
            return joinPoint.proceed();
        }

        String module = annotation.module();
        ActionType actionType = annotation.action();
        boolean saveRequestParams = annotation.saveRequestParams();
        boolean saveResponseResult = annotation.saveResponseResult();

        // 获取请求信息
        HttpServletRequest request = getRequest();
        String methodName = method.getDeclaringClass().getName() + "." + method.getName();
        // Outside a servlet request thread, for example a scheduled job, the URL, HTTP method and
        // IP fall back to "UNKNOWN" and the location to an empty string.
        String requestUrl = request != null ? request.getRequestURI() : "UNKNOWN";
        String requestMethod = request != null ? request.getMethod() : "UNKNOWN";
        String ipAddress = request != null ? ClientIpUtil.getClientIp(request) : "UNKNOWN";
        String ipLocation = request != null ? ClientIpUtil.resolveAddress(ipAddress) : "";

        // 获取用户信息
        String userId = SecurityUtil.getUserId();
        // The user is read before the target runs, so a call that changes the logged-in user is
        // still logged under the user present on entry.
        String username = SecurityUtil.getUserName();

        // 获取请求参数
        String requestParams = "";
        // When saveRequestParams is false, the params column gets an empty string rather than
        // null.
        if (saveRequestParams) {
            requestParams = getRequestParams(joinPoint);
        }

        // 执行方法并记录日志
        Object result = null;
        // 1 marks success and 0 marks failure; only the catch block sets it to 0.
        Integer status = 1;
        String errorMsg = "";
        String responseResult = "";
        try {
            result = joinPoint.proceed();
            status = 1;
            // 序列化响应结果时在 finally 块之前限制长度
            if (saveResponseResult && result != null) {
                try {
                    responseResult = objectMapper.writeValueAsString(result);
                    // 限制响应结果长度
                    if (responseResult.length() > 2000) {
                        // Example: a 2500-character JSON string is stored as its first 2000
                        // characters plus "...", 2003 characters in all; the parameter JSON gets
                        // the same cap.
                        responseResult = responseResult.substring(0, 2000) + "...";
                    }
                } catch (Exception e) {
                    // A result that Jackson cannot serialize is stored as this fixed message, and
                    // the call that already succeeded still returns normally.
                    responseResult = "序列化响应结果失败";
                }
            }
            return result;
        } catch (Throwable e) {
            // Catching Throwable covers errors as well as exceptions; for failed calls
            // responseResult stays empty, and errorMsg is null when the throwable has no message.
            status = 0;
            errorMsg = e.getMessage();
            // 限制错误信息长度
            if (errorMsg != null && errorMsg.length() > 500) {
                // Error text is capped at 500 characters plus "...".
                errorMsg = errorMsg.substring(0, 500) + "...";
            }
            // Rethrown unchanged so the caller sees the original throwable; the finally block
            // records the failure before it propagates.
            throw e;
        } finally {
            long executionTime = System.currentTimeMillis() - startTime;

            // 记录操作日志
            try {
                // The module falls back to the action's getValue() when blank, while
                // actionType.name() is stored separately as the constant's name; elapsed time is
                // narrowed to int milliseconds.
                operationLogService.recordOperationLog(
                        userId,
                        username,
                        StrUtil.isNotBlank(module) ? module : actionType.getValue(),
                        actionType.name(),
                        methodName,
                        requestUrl,
                        requestMethod,
                        requestParams,
                        responseResult,
                        ipAddress,
                        ipLocation,
                        status,
                        errorMsg,
                        (int) executionTime
                );
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                log.error("记录操作日志失败: {}", e.getMessage());
            }
        }
    }

    /**
     * 获取当前请求对象
     */
    private HttpServletRequest getRequest() {
        // RequestContextHolder returns null when no request is bound to the current thread, which
        // is what makes the caller's "UNKNOWN" fallbacks reachable.
        ServletRequestAttributes attributes = (ServletRequestAttributes)
                RequestContextHolder.getRequestAttributes();

        return attributes != null ? attributes.getRequest() : null;
    }

    /**
     * 获取请求参数
     */
    private String getRequestParams(ProceedingJoinPoint joinPoint) {
        try {
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            String[] paramNames = signature.getParameterNames();
            Object[] paramValues = joinPoint.getArgs();

            // Missing parameter names or a method with no parameters gives an empty string.
            if (paramNames == null || paramNames.length == 0) {
                return "";
            }

            Map<String, Object> params = new HashMap<>();
            // Names and values stay paired by index; the HashMap means key order in the JSON does
            // not follow parameter order.
            for (int i = 0; i < paramNames.length; i++) {
                // 过滤掉 HttpServletRequest、HttpServletResponse、MultipartFile 等参数
                if (paramValues[i] instanceof HttpServletRequest ||
                        paramValues[i] instanceof HttpServletResponse ||
                        paramValues[i] instanceof MultipartFile) {
                    continue;
                }
                params.put(paramNames[i], paramValues[i]);
            }

            // If every argument was filtered out, the result is an empty string rather than "{}".
            if (params.isEmpty()) {
                return "";
            }

            String json = objectMapper.writeValueAsString(params);
            // 限制长度（最多2000字符）
            if (json.length() > 2000) {
                json = json.substring(0, 2000) + "...";
            }
            return json;

        } catch (Exception e) {
            log.warn("获取请求参数失败: {}", e.getMessage());
            // Any failure here is logged as a warning, and the call goes on with no parameters
            // recorded.
            return "";
        }
    }
}
