package com.zenrovo.mark.sdk.mark.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 文件转换注解
 * 用于标记需要进行文件格式转换的方法
 * 可以指定需要转换的参数名称列表
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FileConverter {
    /**
     * 需要转换的参数名称数组，默认为空
     */
    String[] value() default {};
}
