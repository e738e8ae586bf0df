/*
 * Spring configuration that turns on scheduled-task processing so the poller's cron method runs,
 * scans the core package, and registers the poller bean.
 */
package com.melvivik.autobahn.core.publisher.kinesis.scheduler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@ComponentScan(basePackages = "com.melvivik.autobahn.core")
public class KinesisSchedulerConfiguration {

    /**
     * Creates the poller bean directly, with its default empty stream list.
     */
    @Bean
    public KinesisSchedulerBean scheduledBean() {
        return new KinesisSchedulerBean();
    }
}
