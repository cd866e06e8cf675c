package com.zenrovo.mark.sdk.mark.annotation;

import com.zenrovo.mark.sdk.mark.constants.ActionType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志注解
 * 用于标记需要记录操作日志的方法
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OperationLog {

    /**
     * 操作模块名称，留空时使用 action 的值
     */
    String module() default "";

    /**
     * 操作动作类型
     */
    ActionType action();

    /**
     * 是否保存请求参数，默认 true
     */
    boolean saveRequestParams() default true;

    /**
     * 是否保存响应结果，默认 true
     */
    boolean saveResponseResult() default true;
}
