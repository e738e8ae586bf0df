package com.melvivik.autobahn.common.logging;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

/**
 * Just packages around Logger/LocationAwareLogger factory. Caches by strings.
 *
 */
public class AutobahnLoggerFactory {

    /**
     * Cache of loggers by name.
     */
    private static ConcurrentHashMap<String, AutobahnLogger> loggerMap = new ConcurrentHashMap<>();

    private AutobahnLoggerFactory() {

    }

    /**
     * Gets the cached logger for the name, creating it on first use.
     */
    public static AutobahnLogger getLogger(String name) {
        // Check and put are separate steps, so concurrent first calls for one name can each build
        // a logger; the map keeps the last one put. A null name throws NullPointerException from
        // the map.
        if (loggerMap.get(name) == null) {
            loggerMap.put(name, new AutobahnLogger(LoggerFactory.getLogger(name)));
        }
        return loggerMap.get(name);

    }

    /**
     * Keyed by fully qualified class name, so a class and its name string share one logger.
     */
    public static AutobahnLogger getLogger(Class clazz) {
        return AutobahnLoggerFactory.getLogger(clazz.getName());
    }

}
