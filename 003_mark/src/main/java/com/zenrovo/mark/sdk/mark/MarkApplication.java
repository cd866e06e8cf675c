/*
 * Spring Boot entry point for the annotation service. It also scans the mapper package for MyBatis
 * mappers and turns on scheduled method support.
 */
package com.zenrovo.mark.sdk.mark;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 语义标注服务启动类
 */
@SpringBootApplication
@MapperScan("com.zenrovo.mark.sdk.mark.mapper")
@EnableScheduling
public class MarkApplication {

    public static void main(String[] args) {
        SpringApplication.run(MarkApplication.class, args);
    }
}
