/*
 * Holds one set of AWS access keys to return to a caller, with a validity window stamped at
 * construction. The two constructors copy the key, the secret and the optional session token out
 * of the given credentials, and they also keep the credentials object itself. getAWSCredentials
 * hands that object back, or rebuilds one from the copied fields. toString serializes the whole
 * object to JSON with Gson.
 */
package com.melvivik.autobahn.keys.response;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class ClientKeyResponse {
    private final AWSCredentials awsCredentials;
    private final String key;
    private final String secretKey; 
    private final String sessionToken; 
    /**
     * Gson writes these two fields under hyphenated JSON names instead of the field names.
     */
    @SerializedName("valid-from")
    private String validFrom;
    @SerializedName("valid-until")
    private String validUntil;
    private String originatingSystemCode;
    
    public ClientKeyResponse(BasicSessionCredentials basicSessionCredentials){
        this.awsCredentials = basicSessionCredentials;
        this.key = basicSessionCredentials.getAWSAccessKeyId();
        this.secretKey = basicSessionCredentials.getAWSSecretKey();
        this.sessionToken = basicSessionCredentials.getSessionToken();
        // Both stamps are UTC ISO-8601 instants from separate clock reads, and validUntil is about
        // 30 minutes after validFrom: 10:00:00Z gives 10:30:00Z. Neither value is read from the
        // credentials.
        this.validFrom = new Date().toInstant().toString();
        
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 30);
        this.validUntil = c.getTime().toInstant().toString();
    }
    
    public ClientKeyResponse(AWSCredentials awsCredentials){
        this.awsCredentials = awsCredentials;
        this.key = awsCredentials.getAWSAccessKeyId();
        this.secretKey = awsCredentials.getAWSSecretKey();
        // Plain credentials carry no token, so getAWSCredentials would rebuild a
        // BasicAWSCredentials from these fields.
        this.sessionToken = null;
        this.validFrom = new Date().toInstant().toString();
        
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 30);
        this.validUntil = c.getTime().toInstant().toString();
    }
    
    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validUntil;
    }

    public String getKey() {
        return key;
    }

    public String getSecretKey() {
        return secretKey;
    }
    
    public AWSCredentials getAWSCredentials() {
        AWSCredentials toReturn = null;
        if(this.awsCredentials!= null) {
           toReturn = this.awsCredentials;
        } else {
           if(sessionToken == null) {
              toReturn = new BasicAWSCredentials(getKey(), getSecretKey());
           } else {
              toReturn = new BasicSessionCredentials(key, secretKey, sessionToken);
           }
        }
        return toReturn;
    }
    
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Deprecated
    public String getOriginatingSystemCode() {
        return originatingSystemCode;
    }

    @Deprecated
    public void setOriginatingSystemCode(String originatingSystemCode) {
        this.originatingSystemCode = originatingSystemCode;
    }
    
    /**
     * Uses the same field as the deprecated originatingSystemCode accessors, so either pair reads
     * and writes one value.
     */
    public String getSystemCode() {
        return this.originatingSystemCode;
    }
    
    public void setSystemCode(String systemCode) {
        this.originatingSystemCode = systemCode;
    }
}
