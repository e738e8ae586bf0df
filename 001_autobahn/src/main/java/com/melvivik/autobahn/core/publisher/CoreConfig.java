/*
 * Holds process-wide publisher settings in a single CoreConfig built once from an identity
 * provider. buildConfig derives every field from the provider's environment, fixed defaults and
 * optional system properties, then stores the finished object. getConfig returns that object and
 * throws until it exists, and clearConfig drops it so the next buildConfig rebuilds. The Kinesis
 * stream list is separate static state set from outside, and getKinesisStreamList falls back to
 * the configured default stream when that list is empty.
 */
package com.melvivik.autobahn.core.publisher;

import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.common.sdk.auth.impl.AutobahnAWSCredentialsProvider;
import com.melvivik.autobahn.core.publisher.kinesis.Stream;

import java.util.ArrayList;
import java.util.List;

public class CoreConfig {
	
	private static final AutobahnLogger log = AutobahnLogger.getLogger(CoreConfig.class);
	/**
	 * Null until buildConfig succeeds and again after clearConfig; getConfig throws while it is
	 * null.
	 */
	private static CoreConfig instance = null;

	// populated by buildConfig
	private String awsRegion;
	private Stream kinesisStream;
    private String statusKinesisStream;
    
    private String producerClass;
    
    private boolean useValidation;
    private String schemaRegistryEndpoint;
    private String schemaRegistryProtocol;
    private Environment environment;
    private AutobahnIdentityProvider autobahnIdentityProvider;
    
    // populated by Admin Service
    private static List<Stream> kinesisStreamList = new ArrayList<Stream>();
	private AutobahnAWSCredentialsProvider autobahnAWSCredentialsProvider;
	private String adminServiceUrl;
    
	/**
	 * Fixed at 3 and exposed only through getPublishRetries, since no setter exists.
	 */
	private final int publishRetries = 3;
    
    /**
     * Private so that buildConfig is the only way to create an instance.
     */
    private CoreConfig() {
    }
    
    
    private void setAwsRegion(String awsRegion) {
    	this.awsRegion=awsRegion;
    }
    
    public Stream getDefaultKinesisStream() {
    	return this.kinesisStream;    	
    }
    
    /**
     * Reads this.awsRegion, so setAwsRegion must run first, as it does in buildConfig; the
     * resulting stream always gets priority 1.
     */
    private void setDefaultKinesisStream(String kinesisStream) {
    	//aws.{env}.kinesis.main
    	Stream ourStream = new Stream();
    	ourStream.setName(kinesisStream);
    	ourStream.setPriority(1);
    	ourStream.setRegion(this.awsRegion);
    	this.kinesisStream=ourStream;
    }
    
    public String getProducerClass() {
    	return this.producerClass;
    }
    
    private void setProducerClass(String producerClass) {
    	this.producerClass = producerClass;
    }
    
    
    public boolean isUseValidation() {
    	return this.useValidation;
    }
    
    private void setUseValidation(boolean useValidation) {
    	this.useValidation=useValidation;
    }


    public String getSchemaRegistryEndpoint() {
		return schemaRegistryEndpoint;
	}


	private void setSchemaRegistryEndpoint(String schemaRegistryEndpoint) {
		this.schemaRegistryEndpoint = schemaRegistryEndpoint;
	}


	public String getSchemaRegistryProtocol() {
		return schemaRegistryProtocol;
	}
	
	private void setSchemaRegistryProtocol(String schemaRegistryProtocol) {
		this.schemaRegistryProtocol=schemaRegistryProtocol;
	}

	public AutobahnIdentityProvider getAutobahnIdentityProvider() {
		return this.autobahnIdentityProvider;
	}
	
	private void setAutobahnIdentityProvider(AutobahnIdentityProvider autobahnIdentityProvider) {
		this.autobahnIdentityProvider=autobahnIdentityProvider;
	}
	
	public AutobahnAWSCredentialsProvider getAutobahnAWSCredentialsProvider() {
		return autobahnAWSCredentialsProvider;
	}
	
	private void setAutobahnAWSCredentialsProvider(AutobahnAWSCredentialsProvider autobahnAWSCredentialsProvider) {
		this.autobahnAWSCredentialsProvider = autobahnAWSCredentialsProvider;
	}
	
	public Environment getEnvironment() {
		return environment;
	}

	private void setEnvironment(Environment environment) {
		this.environment = environment;
	}
	
	public int getPublishRetries() {
		return this.publishRetries;
	}
	
	public String getDefaultStatusKinesisStream() {
	    return this.statusKinesisStream;
        
	}
	
	private void setDefaultStatusKinesisStream(String statusKinesisStream) {
		this.statusKinesisStream=statusKinesisStream;
	}
	
	public String getAdminServiceUrl() {
		return adminServiceUrl;
	}

	private void setAdminServiceUrl(String adminServiceUrl) {
		this.adminServiceUrl = adminServiceUrl;
	}
	
	/**
	 * When the stored list has entries, it returns that list itself, as given to
	 * setKinesisStreamList. Otherwise it returns a fresh one-element list holding the default
	 * stream and logs a warning on every such call. The fallback needs a built config, because
	 * getConfig throws otherwise.
	 */
	public static List<Stream> getKinesisStreamList() {
		if (kinesisStreamList.isEmpty()) {
			Stream defaultStream = getConfig().getDefaultKinesisStream();
			log.warn("Warning, using default stream as admin service did not provide a stream: " + defaultStream.toString());
			List<Stream> toReturn = new ArrayList<Stream>(1);
			toReturn.add(defaultStream);
	        return toReturn;
	    }
		return kinesisStreamList;
	}
	
	/**
	 * Static, so the list is shared by all callers and survives clearConfig; it is stored as
	 * given, without copying.
	 */
	public static void setKinesisStreamList(List<Stream> kinesisStreamList) {
		CoreConfig.kinesisStreamList = kinesisStreamList;
	}
	
	/**
	 * Builds an immutable instance of CoreConfig.
	 * Subsequent calls do nothing.
	 * <p>
	 * see {@link CoreConfig#clearConfig()} for an explanation on immutability and clearing this instance.
	 * 
	 * @param idProvider identity provider supplying the environment.
	 * @return singleton CoreConfig
	 */
	public static synchronized CoreConfig buildConfig(AutobahnIdentityProvider idProvider) {
		// Once an instance exists, later calls return it unchanged and ignore the idProvider they
		// receive. The method is synchronized, so two concurrent first calls cannot both build an
		// instance.
		if (instance == null) {
			Environment env = idProvider.getAutobahnIdentityProviderEnvironment();

			CoreConfig toBuild = new CoreConfig();

			// allow a system property override of the schema registry, as for the admin service;
			// both baseSchemaUrl and httpProtocol must be set, e.g. -DbaseSchemaUrl=localhost:8090 -DhttpProtocol=http
			if (System.getProperty("baseSchemaUrl") != null && System.getProperty("httpProtocol") != null) {
				toBuild.setSchemaRegistryEndpoint(System.getProperty("baseSchemaUrl"));
				toBuild.setSchemaRegistryProtocol(System.getProperty("httpProtocol"));
			} else {
				toBuild.setSchemaRegistryEndpoint("schema-registry.example");
				toBuild.setSchemaRegistryProtocol("https");
			}
			toBuild.setUseValidation(true);
			toBuild.setAwsRegion("us-east-1");
			toBuild.setProducerClass("com.melvivik.autobahn.core.publisher.kinesis.KinesisPublisher");
			// The environment value is lowercased into both stream names. For example, if the
			// value is DEV, the main stream is aws.dev.kinesis.main and the status stream is
			// devuse1-ab-kinesis-status.
			toBuild.setDefaultKinesisStream("aws."+env.getValue().toLowerCase()+".kinesis.main");
			toBuild.setDefaultStatusKinesisStream(env.getValue().toLowerCase()+"use1-ab-kinesis-status");
			toBuild.setEnvironment(env);
			// environment specific URI for the admin service
			// allow a system property override e.g. -Dadmin.url="http://localhost:8080"
            if (System.getProperty("admin.url") != null) {
                toBuild.setAdminServiceUrl(System.getProperty("admin.url"));
                // otherwise use the environment specific hosted admin service
            } else {
                switch (env) {
                    case DEV:
                        toBuild.setAdminServiceUrl("https://streams-admin-dev.example/configuration/streams");
                        break;
                    case INT:
                        toBuild.setAdminServiceUrl("https://streams-admin-int.example/configuration/streams");
                        break;
                    case STG:
                        toBuild.setAdminServiceUrl("https://streams-admin-stg.example/configuration/streams");
                        break;
                    case PRF:
                        toBuild.setAdminServiceUrl("https://streams-admin-prf.example/configuration/streams");
                        break;
                    case PRD:
                        toBuild.setAdminServiceUrl("https://streams-admin-prd.example/configuration/streams");
                        break;
                    default:
                        // Without an admin.url override, an environment not listed above fails the
                        // whole build.
                        throw new IllegalArgumentException("This should never happen; you have passed in an environment that Autobahn does not support.");
                }
            }
	
			toBuild.setAutobahnIdentityProvider(idProvider);
			// The credentials provider wraps the same identity provider that supplied the
			// environment.
			toBuild.setAutobahnAWSCredentialsProvider(new AutobahnAWSCredentialsProvider(idProvider));
		
	    	// Assigned last, so an exception anywhere earlier in the build leaves instance null.
	    	instance = toBuild;
	    }

		return instance;
	} 
	
	/**
	 * Returns the instance built by {@link CoreConfig#buildConfig(AutobahnIdentityProvider)}.
	 * 
	 * @return the singleton CoreConfig
	 * @throws RuntimeException if buildConfig has not been called
	 */
	public static CoreConfig getConfig() {
		// Not synchronized; it only reads the reference that buildConfig sets.
		if (instance != null) {
			return instance;
	    } else {
	    	throw new RuntimeException("You must call buildConfig() once before calling this method.");
	    }
	}

	/**
	 * By default CoreConfig is immutable.
	 * It builds once and never changes. All future calls return the same instance.
	 * 
	 * This method clears the instance to allow for re-configuration.
	 * 
	 * Not thread-safe.
	 */
	public static void clearConfig() {
		// Only the instance is reset; the static stream list set through setKinesisStreamList is
		// kept.
		instance = null;
	}
}
