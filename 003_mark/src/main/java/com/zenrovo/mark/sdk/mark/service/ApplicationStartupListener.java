/*
 * Startup hook with two jobs. During bean initialization it publishes the Spring context through
 * ApplicationContextHolder for code outside injection. Once the application has started, it asks
 * MaskFileTaskService to recover tasks left pending.
 */
package com.zenrovo.mark.sdk.mark.service;

import com.zenrovo.mark.sdk.mark.common.ApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartupListener implements CommandLineRunner,ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(ApplicationStartupListener.class);
    @Autowired
    private MaskFileTaskService maskFileTaskService;

    @Override
    public void run(String... args) {
        // CommandLineRunner runs after the context is refreshed, so injected services are ready
        // here.
        maskFileTaskService.recoverPendingTasks();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this before run, so the holder is set by the time recovery starts.
        ApplicationContextHolder.set(applicationContext);
    }
}
