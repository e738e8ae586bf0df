package com.melvivik.autobahn.core.schema;

/**
 * The interface for the schema cache.
 *
 */
public interface SchemaCache {

	/**
	 * Looks up the schema by the name
	 *
	 * @param name The schemaName
	 * @return SchemaValidatorContainer
	 */
	SchemaValidatorContainer lookup(String name);

}
