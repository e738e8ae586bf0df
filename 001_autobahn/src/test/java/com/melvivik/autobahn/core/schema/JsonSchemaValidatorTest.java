/*
 * Checks how JsonSchemaValidator maps each outcome to SchemaValidator.Results, using a schema that
 * requires a string id.
 */
package com.melvivik.autobahn.core.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvivik.autobahn.core.schema.json.JsonSchemaValidator;

import org.junit.jupiter.api.Test;

class JsonSchemaValidatorTest {

    private static final String SCHEMA = "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"}},\"required\":[\"id\"]}";

    private final JsonSchemaValidator validator = new JsonSchemaValidator();

    @Test
    void matchingPayloadIsValid() {
        assertEquals(SchemaValidator.Results.Valid, validator.validate("{\"id\":\"one\"}", SCHEMA).getResultsEnum());
    }

    @Test
    void mismatchNamesTheFailingPointer() {
        ValidationResults results = validator.validate("{\"id\":5}", SCHEMA);
        assertEquals(SchemaValidator.Results.JsonDoesNotMatchSchema, results.getResultsEnum());
        // A number where a string is required fails, and the details are expected to name the JSON
        // pointer /id.
        assertTrue(results.getErrorDetails().contains("\"/id\""), results.getErrorDetails());
    }

    @Test
    void missingSchemaAndUnreadablePayloadAreLookupFailures() {
        // A null schema gives SchemaNotFound, while a payload that is not JSON gives
        // SchemaLookupFailed rather than a mismatch, so the two failures are told apart by their
        // codes.
        assertEquals(SchemaValidator.Results.SchemaNotFound, validator.validate("{\"id\":\"one\"}", null).getResultsEnum());
        ValidationResults unreadable = validator.validate("{not json", SCHEMA);
        assertEquals(SchemaValidator.Results.SchemaLookupFailed, unreadable.getResultsEnum());
    }
}
