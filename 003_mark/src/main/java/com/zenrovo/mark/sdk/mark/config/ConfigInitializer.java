/*
 * Runs once after the Spring application has started and asks SysConfigService to rebuild its
 * configuration cache. It logs before and after, so a slow or failed load shows up in the startup
 * log.
 */
package com.zenrovo.mark.sdk.mark.config;

import com.zenrovo.mark.sdk.mark.service.SysConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 系统配置初始化器
 * 在应用启动时自动加载配置到缓存
 */
@Component
public class ConfigInitializer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(ConfigInitializer.class);
    
    @Autowired
    private SysConfigService sysConfigService;

    @Override
    public void run(ApplicationArguments args) {
        log.info("开始加载系统配置缓存...");
        // Any exception from the refresh propagates out of run, and Spring Boot treats that as a
        // failed startup.
        sysConfigService.refreshCache();
        log.info("系统配置缓存加载完成");
    }
}
