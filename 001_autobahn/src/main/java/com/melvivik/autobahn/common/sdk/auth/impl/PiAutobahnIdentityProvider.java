/*
 * Obtains access keys for Autobahn in two steps: a username and password are exchanged for a PI
 * token over HTTP POST, then that token is sent in an X-Authorization header to the key service,
 * whose JSON reply becomes the cached ClientKeyResponse. Both URLs come from the Environment, and
 * the pi.url and keys.url system properties can replace them. getAuthObject reuses the cached keys
 * until their validTo instant has passed and calls forceNewAuthObject otherwise. The PI token is
 * cached separately and reused while the TokenAuthenticator accepts it. HTTP failures become
 * AutobahnIdentityProviderException, or its network variant when the cause looks like connectivity
 * or a 5xx status.
 */
package com.melvivik.autobahn.common.sdk.auth.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderNetworkException;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.keys.response.ClientKeyResponse;
import com.melvivik.ed.pi.authentication.authenticator.TokenAuthenticator;
import com.melvivik.ed.pi.token.JWKSStoreProxy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identity provider based on PI. This class will attempt to cache the
 * credentials that it gets as long as they are valid.
 *
 */
public class PiAutobahnIdentityProvider implements AutobahnIdentityProvider{

    /**
     * Cached between calls; refreshed by getPiToken only when missing, rejected by the
     * authenticator, or when pi.always.get.new is set.
     */
    private String piToken;
    private final String piUsername;
    private final String piPassword;
    private String piUrl;
    private String keysUrl;

    private Environment environment;
    /**
     * Null until the first successful key fetch, and reset to null whenever a key fetch fails, so
     * isAuthCurrent reports false after a failed refresh.
     */
    private ClientKeyResponse clientKeyResponse;
    public static final String CHECK_CURRENT_MESS = "Please call the getAuthObject() method prior to this call.";
    
    private final Gson gson = new Gson();
    private TokenAuthenticator tokenAuthenticator;
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Sets no URLs, environment or authenticator, so getPiToken and getKeysAccess cannot work on
     * an instance built this way; it serves subclasses that supply credentials by other means.
     */
    protected PiAutobahnIdentityProvider() {
        piUsername = null;
        piPassword = null;
    }

    public PiAutobahnIdentityProvider(String piUsername, String piPassword, Environment environment) {
        this.piUsername = piUsername;
        this.piPassword = piPassword;
        this.environment = environment;

        buildEnvironment(environment);
        // Overrides must be applied before the JWKS proxy is built, so that the proxy validates
        // tokens against the overridden PI URL rather than the environment default.
        applyOverrides();
        
        JWKSStoreProxy jwksStoreProxy = new JWKSStoreProxy(getPiUrl(), 100000, 10000);
        tokenAuthenticator = new TokenAuthenticator(jwksStoreProxy);

        log.debug(String.format("PiAutobahnIdentityProvider init'ed with piUrl %s and keysUrl %s", piUrl, keysUrl));
    }

    private void buildEnvironment(Environment environment) {
        // A null environment makes this enum switch throw NullPointerException before the default
        // branch is reached.
        switch(environment) {
            case DEV:
                keysUrl = "https://keyservice-dev.example/key/access";
                piUrl =  "https://tokens-dev.example/tokens";
                break;
            case INT:
                keysUrl = "https://keyservice-int.example/key/access";
                piUrl = "https://tokens-dev.example/tokens";
                break;
            case STG:
                keysUrl = "https://keyservice-stg.example/key/access";
                piUrl = "https://tokens-stg.example/tokens";
                break;
            case PRF:
                keysUrl = "https://keyservice-prf.example/key/access";
                piUrl = "https://tokens-prf.example/tokens";
                break;
            case PRD:
                keysUrl = "https://keyservice.example/key/access";
                piUrl = "https://tokens.example/tokens";
                break;
            default:
                throw new IllegalArgumentException("This should never happen; you have passed in an environment that Autobahn does not support.");
        }
    }

    private void applyOverrides() {

        // A property set on the JVM, for example -Dpi.url=..., wins over the environment default;
        // an unset property leaves that URL unchanged.
        if (System.getProperty("pi.url") != null) {
            piUrl = System.getProperty("pi.url");
        }
        if (System.getProperty("keys.url") != null) {
            keysUrl = System.getProperty("keys.url");
        }

    }

    @Override
    public synchronized boolean isAuthCurrent() {
        if (clientKeyResponse == null) {
            log.trace("Auth is not current: clientKeyResponse is null.");
            return false;
        } else {
            Date nowTime = new Date();
            // validTo must be an ISO-8601 instant such as 2030-01-01T00:00:00Z, or Instant.parse
            // throws; a null validTo also throws.
            Date validToTime = Date.from(Instant.parse(clientKeyResponse.getValidTo()));
            // The comparison is strict, so keys expiring at exactly the current millisecond count
            // as expired.
            if (validToTime.after(nowTime)) {
                log.trace("Auth is current; keys are valid.");
                return true;
            } else {
                log.debug("Keys not valid.");
                return false;
            }
        }
    }

    @Override
    public String getSystemCode() throws AutobahnIdentityProviderException {

        // Checks only that keys were fetched once, not that they are still valid.
        if (clientKeyResponse != null && clientKeyResponse.getSystemCode() != null) {
            return clientKeyResponse.getSystemCode();
        } else {
            throw new AutobahnIdentityProviderException(CHECK_CURRENT_MESS);
        }

    }

    @Override
    public String getAutobahnIdentityProviderName() {
    	return this.getClass().getCanonicalName();
    }
    
	@Override
	public Environment getAutobahnIdentityProviderEnvironment() {
		return environment;
	}
	
	/**
	 * Synchronized with forceNewAuthObject and isAuthCurrent on this instance, so concurrent
	 * callers neither refresh twice nor read a half-replaced response.
	 */
	@Override
    public synchronized ClientKeyResponse getAuthObject() throws AutobahnIdentityProviderException {
		if (isAuthCurrent()) {
      		return clientKeyResponse;
      	} else {
      		return forceNewAuthObject();
      	}
    }

	@Override
    public synchronized ClientKeyResponse forceNewAuthObject() throws AutobahnIdentityProviderException {
		if (log.isTraceEnabled()){
        	log.trace("Forcing new auth object. "+this.toString());
        }
    	// Either throws or leaves clientKeyResponse set; it can still be null here because Gson
    	// returns null for an empty 200 body.
    	getKeysAccess();
    	
    	if (clientKeyResponse != null) {
    		if (log.isTraceEnabled()){
        		log.trace("New auth object successfully forced. "+this.toString());
        	}
    		return clientKeyResponse;
        } else {
        	if (log.isTraceEnabled()){
        		log.trace("Could not force the creation of a new auth object. "+this.toString());
        	}
        	throw new AutobahnIdentityProviderException(CHECK_CURRENT_MESS);
        }
    }

    /**
     * Public so that callers can obtain the raw token; getKeysAccess uses the piToken field this
     * method sets, not only its return value.
     */
    public String getPiToken() throws AutobahnIdentityProviderException, UnsupportedEncodingException {
        // Any non-null value of pi.always.get.new, even an empty string, skips the cache and
        // forces a fresh token request.
        if (piToken != null && System.getProperty("pi.always.get.new") == null) {
            try {
                if (tokenAuthenticator.isValid(piToken)){
                    if (log.isTraceEnabled()){
                        log.trace("Returning already valid PI token: "+this.toString());
                    }
                    return piToken;
                }
            } catch (RuntimeException e) {
                String errorMessage = "Runtime Exception thrown while validating the current piToken. As per PI runtime exception here probably indicates a network issue";
                log.error(errorMessage, e);
                throw new AutobahnIdentityProviderNetworkException(errorMessage, getPiUrl());
            }
        }
    	if (log.isTraceEnabled()){
    		log.trace("Fetching new PI token: "+this.toString());
    	}
        HttpPost postRequest = new HttpPost(getPiUrl());
        postRequest.addHeader("Content-Type", "application/json");

        JsonObject requestBodyJson = new JsonObject();
        requestBodyJson.addProperty("userName", getPiUsername());
        requestBodyJson.addProperty("password", getPiPassword());

        // StringEntity declares UnsupportedEncodingException, which is why this method passes it
        // on to its caller.
        StringEntity input = new StringEntity(gson.toJson(requestBodyJson));

        postRequest.setEntity(input);
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse httpResponse = httpClient.execute(postRequest);
            HttpEntity responseEntity = httpResponse.getEntity();

            String responseBody = IOUtils.toString(responseEntity.getContent());
            // The PI service signals success with 201 Created; any other status, including 200,
            // goes to error handling.
            if (httpResponse.getStatusLine().getStatusCode() != 201) {
                String statusCode = String.valueOf(httpResponse.getStatusLine().getStatusCode());
                // A non-JSON error body makes this throw JSONException, which the catch below
                // turns into a network exception.
                JSONObject jsonObj = new JSONObject(responseBody);
                if (!jsonObj.isNull("message")) {
                    // Example: a 503 with any message, or a 400 whose message contains the jwks
                    // text, is classed as a network problem; a 401 with message "bad password"
                    // becomes a plain provider exception.
                    if (jsonObj.get("message").toString().contains("Could not fetch jwks") || statusCode.startsWith("5")) {
                        throw new AutobahnIdentityProviderNetworkException(jsonObj.get("message").toString(), getPiUrl());
                    }
                    else {
                        String errorMessage = "Failed to get PI token: " + httpResponse.getStatusLine().getStatusCode() + ": " + jsonObj.get("message").toString();
                        log.error(errorMessage);
                        throw new AutobahnIdentityProviderException(errorMessage);
                    }
                }
                else {
                    String errorMessage = "Failed to get the PI token";
                    log.error(errorMessage);
                    throw new AutobahnIdentityProviderException(errorMessage);
                }
            }

            JsonParser jsonParser = new JsonParser();
            JsonObject responseJson = jsonParser.parse(responseBody).getAsJsonObject();
            // The token is read from the top-level "data" string of the reply and only then stored
            // in the cache.
            piToken =  responseJson.get("data").getAsString();
        } catch (IOException | JSONException e) {
            String errorMessage = "Could not get the PI token, please check key url.";
            log.error(errorMessage, e);
            throw new AutobahnIdentityProviderNetworkException(errorMessage, getPiUrl());
        }
        if (log.isTraceEnabled()){
    		log.trace("Fetching new PI token was successful. "+this.toString());
    	}
        return piToken;
    }

    /**
     * Fills or clears clientKeyResponse; callers read the field afterwards instead of a return
     * value.
     */
    private void getKeysAccess() throws AutobahnIdentityProviderException {
        log.trace("calling getKeysAccess");
        try {
            getPiToken();
        } catch (UnsupportedEncodingException e) {
            String errorMessage = "Failed to get PI token.";
            log.error(errorMessage, e);
            throw new AutobahnIdentityProviderException(errorMessage, e);
        }
        HttpGet httpRequest = new HttpGet(keysUrl);
        // piToken was set by the getPiToken call above, which throws rather than return without a
        // token.
        httpRequest.addHeader("X-Authorization", piToken);
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity responseEntity = httpResponse.getEntity();
            String responseBody = IOUtils.toString(responseEntity.getContent());
            // Unlike the PI token request, the key service is expected to answer 200.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                clientKeyResponse = null;
                String statusCode = String.valueOf(httpResponse.getStatusLine().getStatusCode());
                try {
                    JSONObject jsonObj = new JSONObject(responseBody);
                    if (!jsonObj.isNull("message")) {
                        if (jsonObj.get("message").toString().contains("Could not fetch jwks") || statusCode.startsWith("5")) {
                            throw new AutobahnIdentityProviderNetworkException(jsonObj.get("message").toString(), getKeysUrl());
                        }
                        else {
                            throw new AutobahnIdentityProviderException("Could not get access key: " + jsonObj.get("message").toString());
                        }
                    }
                    else {
                        throw new AutobahnIdentityProviderException("Failed to get the access key.");
                    }
                } catch (JSONException e) {
                    throw new AutobahnIdentityProviderNetworkException(e.getMessage() + " Could not get the access key.", keysUrl, e);
                }
            }
            clientKeyResponse = gson.fromJson(responseBody, ClientKeyResponse.class);
        } catch(SSLHandshakeException e){
            clientKeyResponse = null;
            throw new AutobahnIdentityProviderNetworkException(e.getMessage() + " Could not get the access key. Admin service is down.", keysUrl, e);
        } catch (IOException e) {
            clientKeyResponse = null;
            throw new AutobahnIdentityProviderNetworkException(e.getMessage() +"Could not get the access key, please check Admin Service URL.", keysUrl, e);
        }

    }

    public String getPiUsername() {
        return piUsername;
    }

    /**
     * Private so that the password is not exposed; toString also leaves it out.
     */
    private String getPiPassword() {
        return piPassword;
    }

    public String getPiUrl() {
        return piUrl;
    }

    public String getKeysUrl() {
        return keysUrl;
    }

	@Override
	public String toString() {
		return "PiAutobahnIdentityProvider{piUsername=" + piUsername + ", piUrl="
				+ piUrl + ", keysUrl=" + keysUrl + ", isAuthCurrent()="+ isAuthCurrent() +'}';
	}
}
