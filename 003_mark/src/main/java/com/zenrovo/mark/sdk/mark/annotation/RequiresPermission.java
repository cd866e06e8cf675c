package com.zenrovo.mark.sdk.mark.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要权限的注解
 * 标注需要检查权限的方法
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresPermission {
    
    /**
     * 需要的权限标识
     * 支持以下格式：
     * - "system:user:list" - 精确匹配单个权限
     * - "*:*:*" - 超级权限，允许所有操作
     * 
     * @return 权限标识
     */
    String value();
}
