/*
 * Checks a JSON string against a JSON schema that is passed as a string, using Jackson to parse
 * and the fge json-schema library to validate. validate returns early with SchemaNotFound for a
 * null schema. Otherwise it parses the schema, builds a JsonSchema from it, parses the document
 * and validates it. Any exception on that path becomes a failed result through
 * createValidationResultForAnException. Otherwise the library's report is mapped to Valid or
 * JsonDoesNotMatchSchema, and each non-warning message is copied into the result.
 */
package com.melvivik.autobahn.core.schema.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.melvivik.autobahn.core.schema.SchemaValidator;
import com.melvivik.autobahn.core.schema.ValidationResults;

import java.io.IOException;

/**
 * A validator for JSON schema. 
 */
public class JsonSchemaValidator implements SchemaValidator{
        
    @Override
    public ValidationResults validate(String json, Object schemaAsJson) {
               
        ValidationResults validationResults = new ValidationResults();
        // A null schema is reported before any parsing, so no exception or reason is set on this
        // result.
        if (schemaAsJson == null) {
            validationResults.addError("Failed to find schema.");
            validationResults.setSuccess(false);
            validationResults.setResultsEnum(Results.SchemaNotFound);
            return validationResults;
        }
        ProcessingReport report;
        try {
            //Load up the mapper...
            ObjectMapper mapper = new ObjectMapper();
            
            // The schema must be a String; any other type throws ClassCastException, which the
            // catch below turns into a failed result with no results enum set by this class.
            JsonNode actualObj = mapper.readTree((String) schemaAsJson);
            
            //Load up the schema...
            JsonSchemaFactory factory = JsonSchemaFactory.byDefault(); 
            JsonSchema schema = factory.getJsonSchema(actualObj);
        
            //Load up the JSON to test...
            JsonNode jsonNode = JsonLoader.fromString(json);
        
            //Validate the JSON...
            report = schema.validate(jsonNode);
        } catch(Exception e) {
            return createValidationResultForAnException(e);
        }
        
        validationResults.setSuccess(report.isSuccess());
        
        if(report.isSuccess()) {
           validationResults.setResultsEnum(Results.Valid);    
           validationResults.setSuccess(true);    
        } else {
           validationResults.setResultsEnum(Results.JsonDoesNotMatchSchema);    
           // Each non-warning message is copied twice: its short text as an error, and its full
           // toString form as detail.
           for(ProcessingMessage processingMessage: report) {
               if(processingMessage.getLogLevel().equals(LogLevel.WARNING)) {
                   //Warnings are not reported as errors...
                   continue;
               }
               validationResults.addError(processingMessage.getMessage());
               validationResults.addDetails(processingMessage.toString());
           }
           validationResults.setSuccess(false);    
        } 
        return validationResults;
    }
    
    public ValidationResults createValidationResultForAnException(Exception e) {
        ValidationResults validationResults = new ValidationResults();
        // Malformed JSON in either the schema or the document comes out of the parsers as an
        // IOException, so both cases map to SchemaLookupFailed; other exception types that are not
        // ProcessingException get no enum here.
        if(e instanceof IOException) {
            validationResults.setResultsEnum(Results.SchemaLookupFailed);
        } else if(e instanceof ProcessingException) {
             validationResults.setResultsEnum(Results.JsonDoesNotMatchSchema);
        }
        validationResults.setException(e);
        validationResults.setReason(e.getMessage());
        validationResults.setSuccess(false);
        return validationResults;
    }
    
}
