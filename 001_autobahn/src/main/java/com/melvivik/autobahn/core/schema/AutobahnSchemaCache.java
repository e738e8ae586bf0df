/*
 * Caches JSON schemas fetched from the schema registry in an in-heap Ehcache, keyed by lowercase
 * namespace_messageTypeCode_version. The constructor reads the cache name, size and time-to-live
 * from ehcache.properties, builds the registry connector from CoreConfig and opens the cache.
 * addNewJsonSchemas and addSchema fetch schemas from the registry and put entries, and lookup
 * reads them back. Entries expire after the configured time-to-live, so a later miss needs another
 * fetch.
 */
package com.melvivik.autobahn.core.schema;

import com.google.gson.Gson;
import com.melvivik.autobahn.common.domain.Schema;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.schema.SchemaRegistryConnector;
import com.melvivik.autobahn.common.sdk.auth.impl.PiAutobahnIdentityProvider;
import com.melvivik.autobahn.common.service.ServiceConfig;
import com.melvivik.autobahn.core.publisher.CoreConfig;
import com.melvivik.autobahn.core.schema.json.JsonSchemaValidator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;

public class AutobahnSchemaCache implements SchemaCache {

	private JsonSchemaValidator jsonSchemaValidator;
	private ServiceConfig schemaRegistryConfig;
	private SchemaRegistryConnector schemaRegistryConnector;
	private String environment;
	private CacheManager cacheManager;
	/**
	 * Maps schema keys to containers that hold the schema JSON and the shared validator; an entry
	 * older than the time-to-live reads as absent.
	 */
	private Cache<String, SchemaValidatorContainer> cache;
	private Properties properties = new Properties();
	private String cacheName;

	public AutobahnSchemaCache() throws IOException {

		try (InputStream input = AutobahnSchemaCache.class.getClassLoader().getResourceAsStream("ehcache.properties")) {
			// The properties must supply nameOfCache, numberOfElements and timeToLiveExpiration; a
			// missing or non-numeric count makes Long.parseLong throw NumberFormatException.
			properties.load(input);
		}

		jsonSchemaValidator = new JsonSchemaValidator();

		schemaRegistryConfig = new ServiceConfig(CoreConfig.getConfig().getSchemaRegistryEndpoint(), CoreConfig.getConfig().getSchemaRegistryProtocol());

		// The registry connector gets its identity provider from here, and only a
		// PiAutobahnIdentityProvider is accepted; any other type stops construction.
		if (CoreConfig.getConfig().getAutobahnIdentityProvider() instanceof PiAutobahnIdentityProvider) {

			schemaRegistryConfig.setAutobahnIdentityProvider((PiAutobahnIdentityProvider) CoreConfig.getConfig().getAutobahnIdentityProvider());

		} else {

			throw new IllegalArgumentException("In order to use the SchemaFetch functionality, " + "your CoreConfig AutobahnIdentityProvider must be of Type " + "PiAutobahnIdentityProvider");
		}

		schemaRegistryConnector = new SchemaRegistryConnector(schemaRegistryConfig);

		// Every registry request made by this cache is scoped to this environment value.
		environment = CoreConfig.getConfig().getEnvironment().getValue();

		cacheName = properties.getProperty("nameOfCache");
		long numberOfElements = Long.parseLong(properties.getProperty("numberOfElements"));
		// timeToLiveExpiration is in seconds and numberOfElements caps the heap entries, so 100
		// and 3600 keep at most 100 schemas, each for one hour after it was put.
		long timeToLiveExpiration = Long.parseLong(properties.getProperty("timeToLiveExpiration"));

		// Create the schema cache
		cacheManager = CacheManagerBuilder.newCacheManagerBuilder().withCache(cacheName, CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, SchemaValidatorContainer.class, ResourcePoolsBuilder.heap(numberOfElements)).withExpiry(Expirations.timeToLiveExpiration(new Duration(timeToLiveExpiration, TimeUnit.SECONDS))).build()).build(true);
		// build(true) has already initialized the manager, so the cache can be read from here on.
		cache = cacheManager.getCache(cacheName, String.class, SchemaValidatorContainer.class);

	}

	/**
	 * Fetches every version of one namespace and type and puts each under its own key, replacing
	 * any entry with that key; namespace "Orders", type "Created" and version "V2" are stored as
	 * "orders_created_v2".
	 */
	public void addNewJsonSchemas(String namespace, String messageTypeCode) throws URISyntaxException, IOException, AutobahnIdentityProviderException {

		List<Schema> schemas = schemaRegistryConnector.getAllVersionsOfSchema(environment, namespace, messageTypeCode);

		for (Schema schema : schemas) {

			String schemaName = String.join("_", schema.getNamespace().toLowerCase(), schema.getMessageTypeCode().toLowerCase(), schema.getVersion().toLowerCase());

			SchemaValidatorContainer schemaWithValidator = new SchemaValidatorContainer();
			schemaWithValidator.setSchemaName(schemaName);
			// The schema definition is stored as a Gson JSON string, which is what the validator
			// later receives as schemaObject.
			schemaWithValidator.setSchemaObject(new Gson().toJson(schema.getSchemaDefinition()));
			// Every entry shares the single validator created in the constructor.
			schemaWithValidator.setSchemaValidator(jsonSchemaValidator);
			cache.put(schemaName, schemaWithValidator);

		}
	}

	/**
	 * Does the same as addNewJsonSchemas for a single version; a null schema from the registry
	 * leaves the cache untouched.
	 */
	public void addSchema(String namespace, String messageTypeCode, String version) throws URISyntaxException, IOException, AutobahnIdentityProviderException {

		Schema schema = schemaRegistryConnector.getSchema(environment, namespace, messageTypeCode, version);

		if (schema != null) {

			String schemaName = String.join("_", schema.getNamespace().toLowerCase(), schema.getMessageTypeCode().toLowerCase(), schema.getVersion().toLowerCase());

			SchemaValidatorContainer schemaWithValidator = new SchemaValidatorContainer();
			schemaWithValidator.setSchemaName(schemaName);
			schemaWithValidator.setSchemaObject(new Gson().toJson(schema.getSchemaDefinition()));
			schemaWithValidator.setSchemaValidator(jsonSchemaValidator);
			cache.put(schemaName, schemaWithValidator);

		}
	}

	/**
	 * Looks up the schema by the name
	 *
	 * @param name The schemaName
	 * @return SchemaValidatorContainer
	 */
	@Override
	public SchemaValidatorContainer lookup(String name) {

		// Returns null on a miss or an expired entry.
		return cache.get(name);

	}

}
