/*
 * Guards methods marked @RequiresPermission by comparing the annotation's value with the
 * permission list UserService returns for the current user. The check runs before the target. On
 * failure it returns a ResultVo with 401 (no user) or 403 (empty list or no match) in place of the
 * method's result, so the target is not invoked.
 */
package com.zenrovo.mark.sdk.mark.aspect;

import cn.hutool.core.util.StrUtil;

import com.zenrovo.mark.sdk.mark.annotation.RequiresPermission;
import com.zenrovo.mark.sdk.mark.model.ResultVo;
import com.zenrovo.mark.sdk.mark.security.SecurityUtil;
import com.zenrovo.mark.sdk.mark.service.UserService;

import java.lang.reflect.Method;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 权限检查切面
 * 拦截带有@RequiresPermission注解的方法，检查用户权限
 *
 */
@Aspect
@Component
public class PermissionAspect {

    @Autowired
    private UserService userService;

    /**
     * 定义切点：所有标注了 @RequiresPermission 注解的方法
     */
    @Pointcut("@annotation(com.zenrovo.mark.sdk.mark.annotation.RequiresPermission)")
    public void permissionPointcut() {
    }

    /**
     * 环绕通知：在方法执行前检查权限
     */
    @Around("permissionPointcut()")
    public Object checkPermission(ProceedingJoinPoint joinPoint) throws Throwable {
        // 获取方法签名
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();

        // 获取注解
        RequiresPermission annotation = method.getAnnotation(RequiresPermission.class);
        if (annotation == null) {
            return joinPoint.proceed();
        }

        String requiredPermission = annotation.value();
        // A blank permission string turns the check off, and the method runs for anyone, logged in
        // or not.
        if (StrUtil.isBlank(requiredPermission)) {
            return joinPoint.proceed();
        }

        // 获取当前用户ID
        String userId = SecurityUtil.getUserId();
        if (StrUtil.isBlank(userId)) {
            return buildUnauthorizedResponse(joinPoint,"用户未登录");
        }

        // 获取用户权限列表
        List<String> userPermissions = userService.getUserPermissions(userId);
        // A null or empty list is refused before any matching, with "用户无权限" rather than the "权限不足"
        // message used for a failed match.
        if (userPermissions == null || userPermissions.isEmpty()) {
            return buildForbiddenResponse(joinPoint,"用户无权限");
        }

        // 检查是否有超级权限 *:*:*
        if (userPermissions.stream().anyMatch(p -> p.equals("*:*:*"))) {
            return joinPoint.proceed();
        }

        // 精确匹配权限
        if (userPermissions.stream().anyMatch(p -> p.equals(requiredPermission))) {
            return joinPoint.proceed();
        }

        // 未找到匹配的权限
        return buildForbiddenResponse(joinPoint,"权限不足：" + requiredPermission);
    }

    /**
     * 构建401未授权响应
     */
    private Object buildUnauthorizedResponse(ProceedingJoinPoint joinPoint, String message) {
        return ResultVo.fail(401, message);
    }

    /**
     * 构建403禁止访问响应
     */
    private Object buildForbiddenResponse(ProceedingJoinPoint joinPoint, String message) {
        return ResultVo.fail(403, message);
    }
}
