/*
 * Builds the task executor thread pool from the ofd.mark.executor properties and wraps it in a
 * ThreadPoolMonitor. By default the pool has 2 core threads, 4 maximum and a queue of 200. The
 * monitor is given the same queue capacity the pool uses.
 */
package com.zenrovo.mark.sdk.mark.config;

import com.zenrovo.mark.sdk.mark.service.ThreadPoolMonitor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 标注子任务线程池及其监控
 */
@Configuration
public class TaskExecutorConfig {

    @Value("${ofd.mark.executor.core-size:2}")
    private int coreSize;

    @Value("${ofd.mark.executor.max-size:4}")
    private int maxSize;

    @Value("${ofd.mark.executor.queue-capacity:200}")
    private int queueCapacity;

    @Bean("taskExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(coreSize);
        executor.setMaxPoolSize(maxSize);
        // Under ThreadPoolExecutor's queue-then-grow rule, threads past the core count start only
        // once the queue is full, so with the defaults a third thread appears only after 200 tasks
        // are waiting.
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix("mark-task-");
        // Initialized here so the pool is ready before the bean is handed out.
        executor.initialize();
        return executor;
    }

    @Bean
    public ThreadPoolMonitor threadPoolMonitor(@Qualifier("taskExecutor") ThreadPoolTaskExecutor taskExecutor) {
        return new ThreadPoolMonitor(taskExecutor, queueCapacity);
    }
}
