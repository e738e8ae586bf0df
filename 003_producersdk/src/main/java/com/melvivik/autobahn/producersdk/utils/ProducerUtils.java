/*
 * Static helpers for the producer: random correlation IDs, and a readable SDK version string taken
 * from the Maven pom.properties bundled on the classpath.
 */
package com.melvivik.autobahn.producersdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerUtils {
    private static Logger log = LoggerFactory.getLogger(ProducerUtils.class);

    /**
     * Each call returns a new random UUID string, which callers parse back with UUID.fromString to
     * reuse as a tracking ID.
     */
    public static String generateCorrelationId(){
        return UUID.randomUUID().toString();
    }

    /**
     * Falls back to the unknown-version text when the resource is absent or cannot be read.
     * Try-with-resources closes the stream.
     */
    public static String getSDKVersion(){
        String producerVersion = "Producer SDK unknown version";
        try (InputStream in = ProducerUtils.class.getResourceAsStream("/META-INF/maven/com.melvivik.autobahn/autobahn-producer-sdk/pom.properties")) {
            if(in!=null) {
                Properties prop = new Properties();
                prop.load(in);
                producerVersion = "Producer SDK version " + prop.getProperty("version", producerVersion);
            }
        } catch (IOException e) {
            // fall back to the unknown version
        }

        return producerVersion;
    }

}
