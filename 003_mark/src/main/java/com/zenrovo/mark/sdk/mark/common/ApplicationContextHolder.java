/*
 * Static slot giving code outside Spring access to the Spring context; get returns null until set
 * is called.
 */
package com.zenrovo.mark.sdk.mark.common;

import org.springframework.context.ApplicationContext;

/**
 * 持有 Spring 上下文，供非 Spring 管理的类读取配置
 */
public class ApplicationContextHolder {

    /**
     * volatile, so a context set on one thread is seen by readers on other threads.
     */
    private static volatile ApplicationContext applicationContext;

    private ApplicationContextHolder() {
    }

    public static void set(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext get() {
        return applicationContext;
    }
}
