/*
 * Holds one Kinesis stream's name, region and priority, read and written by Jackson, and lazily
 * builds an async Kinesis client for that region. KinesisPublisher reads streams from CoreConfig's
 * list and calls getAmazonKinesisAsync on each attempt, so the first call creates the client and
 * later calls reuse it until shutdown clears it. Equality and hashing use name, region and
 * priority; ordering uses priority alone.
 */
package com.melvivik.autobahn.core.publisher.kinesis;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisAsync;
import com.amazonaws.services.kinesis.AmazonKinesisAsyncClient;
import com.amazonaws.services.kinesis.AmazonKinesisAsyncClientBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.core.publisher.CoreConfig;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Stream implements Comparable{

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String name;

    private String region;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private int priority;

    /**
     * The client is kept out of serialized form, so it is always built from the region rather than
     * read in.
     */
    @JsonIgnore
    private AmazonKinesisAsync amazonKinesisAsync;

    private AutobahnLogger logger = AutobahnLogger.getLogger(getClass());

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public AmazonKinesisAsync getAmazonKinesisAsync() throws AutobahnIdentityProviderException {
        if(amazonKinesisAsync == null){
            setAmazonKinesisAsync();
        }

        return amazonKinesisAsync;
    }

    /**
     * If the identity provider reports stale auth it is renewed first, and the client is built
     * only when none exists, so a repeat call with a client already set only refreshes auth. The
     * cast requires the configured provider to be a PiAutobahnIdentityProvider, and
     * Regions.fromName throws for a region name it does not recognize.
     */
    public void setAmazonKinesisAsync() throws AutobahnIdentityProviderException {
        PiAutobahnIdentityProvider provider = (PiAutobahnIdentityProvider) CoreConfig.getConfig().getAutobahnIdentityProvider();

        if(!provider.isAuthCurrent()){
            provider.forceNewAuthObject();
        }

        if (amazonKinesisAsync == null) {
            amazonKinesisAsync = AmazonKinesisAsyncClientBuilder.standard().withCredentials(CoreConfig.getConfig().getAutobahnAWSCredentialsProvider()).withRegion(Regions.fromName(region)).build();
        }
    }

    /**
     * The client's executor is stopped and given up to 30 seconds to finish queued calls before
     * the client itself shuts down. Nulling the field makes a later getAmazonKinesisAsync build a
     * new client.
     */
    public void shutdown() {

        if (amazonKinesisAsync != null) {
            AmazonKinesisAsyncClient amazonkc = (AmazonKinesisAsyncClient) amazonKinesisAsync;
            ExecutorService executorService = amazonkc.getExecutorService();
            if (executorService != null) {
                executorService.shutdown();
                try {
                    executorService.awaitTermination(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.warn("Shutdown timeout was interrupted.", e);
                }
            }
            amazonKinesisAsync.shutdown();
        }

        amazonKinesisAsync = null;
    }

    @Override
    public String toString() {
        return "Stream{" +
                "name='" + name + '\'' +
                ", region='" + region + '\'' +
                ", priority=" + priority +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stream)) return false;
        Stream stream = (Stream) o;
        // Uses the same three fields as hashCode, so equal streams hash alike.
        return priority == stream.priority &&
                Objects.equals(name, stream.name) &&
                Objects.equals(region, stream.region);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, region, priority);
    }

    @Override
    public int compareTo(Object o) {
        Stream other = (Stream)o;
        // Sorts by ascending priority: priority 1 against 5 gives 1 - 5 = -4, so the priority-1
        // stream comes first.
        return this.priority - other.priority;
    }
}
