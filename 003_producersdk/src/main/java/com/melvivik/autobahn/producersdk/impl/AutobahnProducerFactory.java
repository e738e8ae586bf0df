package com.melvivik.autobahn.producersdk.impl;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.OperationalType;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.InitializationException;
import com.melvivik.autobahn.producersdk.AutobahnProducer;
import com.melvivik.autobahn.producersdk.config.AutobahnProducerConfig;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory provides the ability for a system to define their desired Autobahn Producer implementation during runtime. Allows the ability for a system to run their tests locally.
 *
 * It is recommended that systems leverage Spring to create the singleton object that implements the OperationalType and then pass it to the AutobahnProducerFactory to return back an Autobahn Producer.
 *
 * Example
 * <code>
 * // Weather to use {@link NoOpAutobahnProducer} or {@link AutobahnProducerImpl} based on the environment.
 * <pre>
 * @Configuration
 * public class ProducerSpringConfig {
 *
 * ...
 * ...
 *
 *   @Bean
 *   @Inject
 *   public OperationalType getOpType() throws InitializationException {
 *       //Inject these properties from your system property file.
 *       if(
 *           !operationalHost.equalsIgnoreCase(ipAddress.substring(0, ipAddress.indexOf('.')))
 *           || env.equalsIgnoreCase("local")
 *           || env.equalsIgnoreCase("jenkins")
 *       ) {
 *           return OperationalType.NON_OPERATIONAL;
 *       }
 *       else {
 *           return OperationalType.OPERATIONAL;
 *       }
 *   }
 *
 *   @Bean
 *   @Inject
 *   public AutobahnProducer getProducer(OperationalType opType) throws InitializationException {
 *       AutobahnProducerConfig producerConfig = new AutobahnProducerConfig.MyAutobahnProducer()
 *       .withClientVersion("19042000.1.0")
 *       .withOriginatingSystemCode("piAuth")
 *       .withPiAutobahnIdentityProvider()
 *       .withEnvironment(com.melvivik.autobahn.common.domain.Environment.DEV)
 *       .build();
 *
 *   return com.melvivik.autobahn.producersdk.impl.AutobahnProducerFactory.getInstance(opType, producerConfig);
 * }
 *
 * ...
 * ...
 *
 * {@code}
 */
public class AutobahnProducerFactory {

    private static Logger log = LoggerFactory.getLogger(AutobahnProducerFactory.class);

    /**
     * Gives the user the ability to decide which Autobahn Producer implementation is used during run time. This can be used to disable Producers while testing.
     * @param type Weather or not the caller desires the Operational Implementation or the No-Op
     * @param config The configuration to be used when building either the Operational Implementation or the No-Op
     * @return The desired Autobahn Producer Implementation
     * @throws InitializationException When configuration or Producer Initialization fails
     */
    public static AutobahnProducer getInstance(OperationalType type, AutobahnProducerConfig config) throws InitializationException {
        // The config is read only in the operational branch's checks. The no-op branch passes it
        // on unchanged.
        switch (type) {
            case OPERATIONAL:
                // A SNAPSHOT client version is refused only in STG and PRD. Any other environment,
                // or a version without "SNAPSHOT", builds the operational producer. For example,
                // "1.0-SNAPSHOT" in DEV is allowed.
                if ((config.getEnvironment() != Environment.STG && config.getEnvironment() != Environment.PRD) || !config.getClientVersion().contains("SNAPSHOT")) {
                    return new AutobahnProducerImpl(config);
                } else {
                    throw new InitializationException("Autobahn Snapshot SDKs cannot start up in STG or PRD. Please use a release version.");
                }
            // NON_OPERATIONAL and every other enum value fall through to the no-op producer. A
            // null type throws a NullPointerException from the switch itself.
            default:
                try {
                    return new NoOpAutobahnProducer(config);
                } catch (IOException | AutobahnIdentityProviderException ex) {
                    String errorMessage = "Failed to load NoOpAutobahnProducer";
                    log.error(errorMessage, ex);
                    throw new InitializationException(errorMessage, ex);
                }
        }
    }
}
