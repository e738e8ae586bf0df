/*
 * Holds one cache entry: the lowercase key it is stored under, the validator to run, and the
 * schema (a JSON string when AutobahnSchemaCache fills it) that is passed to that validator.
 */
package com.melvivik.autobahn.core.schema;

import java.io.Serializable;

public class SchemaValidatorContainer implements Serializable {

    private String schemaName;
    private SchemaValidator schemaValidator;
    private Object schemaObject;

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public SchemaValidator getSchemaValidator() {
        return schemaValidator;
    }

    public void setSchemaValidator(SchemaValidator schemaValidator) {
        this.schemaValidator = schemaValidator;
    }

    public Object getSchemaObject() {
        return schemaObject;
    }

    public void setSchemaObject(Object schemaObject) {
        this.schemaObject = schemaObject;
    }
}
