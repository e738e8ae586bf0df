package com.melvivik.autobahn.common.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.melvivik.autobahn.common.domain.Schema;
import com.melvivik.autobahn.common.exception.AutobahnIdentityProviderException;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.service.ServiceConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Calls the schema registry over HTTP GET with token, environment and correlation headers, and
 * maps the JSON replies to Schema objects. Each fetch builds its own HTTP client and closes it
 * before returning.
 */
public class SchemaRegistryConnector {

	private static final AutobahnLogger LOG = AutobahnLogger.getLogger(SchemaRegistryConnector.class);

	/**
	 * SR Paths
	 */
	private static final String GET_ALL_SCHEMAS_BY_ENVIRONMENT = "/schemas";

	/**
	 * SR Headers for request
	 */
	private static final String XAUTHORIZATION_TOKEN = "X-Authorization";
	private static final String XAUTHORIZATION_ENVIRONMENT = "X-Env";
	private static final String CORRELATION_ID = "Correlation-Id";

	private ServiceConfig schemaRegistryConfig;

	public SchemaRegistryConnector(ServiceConfig schemaRegistryConfig) {
		this.schemaRegistryConfig = schemaRegistryConfig;
	}

	/**
	 * Gets all schemas in an environment. Generates a correlation ID.
	 *
	 * @param env
	 * @return
	 * @throws IOException
	 */
	public List<Schema> getAllSchemasByEnvironment(String env) throws URISyntaxException, IOException, AutobahnIdentityProviderException {
		// A new random UUID per call, so each request gets its own correlation ID. Use the
		// overload below to reuse one ID across several calls.
		final String correlationId = UUID.randomUUID().toString();

		if (LOG.isDebugEnabled()) {
			LOG.debug("Get All Schemas in Environment: " + env + " with generated correlation ID: " + correlationId);
		}

		return getAllSchemasByEnvironment(env, correlationId);
	}

	/**
	 * Gets all schemas in an environment.
	 *
	 * @param env
	 * @param correlationId
	 * @return
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public List<Schema> getAllSchemasByEnvironment(String env, String correlationId) throws URISyntaxException, IOException, AutobahnIdentityProviderException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Get All Schemas in Environment: " + env + " with provided correlation ID: " + correlationId);
		}

		// The scheme comes from getHttpProtocol and getBaseSchemaUrl is used only as the host
		// part. The env value goes into both the query parameter and the X-Env header.
		URI uri = new URIBuilder().setScheme(schemaRegistryConfig.getHttpProtocol())
			.setHost(schemaRegistryConfig.getBaseSchemaUrl())
			.setPath(GET_ALL_SCHEMAS_BY_ENVIRONMENT)
			.setParameter("env", env)
			.build();

		return fetchSchemas(env, uri, correlationId);
	}

	/**
	 * Gets all versions of a schema.
	 *
	 * @param env
	 * @param namespace
	 * @param messageTypeCode
	 * @return
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws AutobahnIdentityProviderException
	 */
	public List<Schema> getAllVersionsOfSchema(String env, String namespace, String messageTypeCode) throws URISyntaxException, IOException, AutobahnIdentityProviderException {
		final String correlationId = UUID.randomUUID().toString();

		return getAllVersionsOfSchema(env, namespace, messageTypeCode, correlationId);
	}

	/**
	 * Gets all versions of a schema.
	 *
	 * @param env
	 * @param namespace
	 * @param messageTypeCode
	 * @param correlationId
	 * @return
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws AutobahnIdentityProviderException
	 */
	public List<Schema> getAllVersionsOfSchema(String env, String namespace, String messageTypeCode, String correlationId) throws URISyntaxException, IOException, AutobahnIdentityProviderException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Getting all versions of schema: " + namespace + "/" + messageTypeCode + " in " + env);
		}

		// namespace and messageTypeCode are joined into the path as they are. URIBuilder keeps '/'
		// when encoding a path, so a value containing '/' adds extra path segments.
		URI uri = new URIBuilder()
			.setScheme(schemaRegistryConfig.getHttpProtocol())
			.setHost(schemaRegistryConfig.getBaseSchemaUrl())
			.setPath("/namespaces/" + namespace + "/messageTypeCode/" + messageTypeCode + "/schemas/versions")
			.setParameter("env", env)
			.build();

		return fetchSchemas(env, uri, correlationId);
	}

	/**
	 * Gets a single schema. Generates correlation ID.
	 *
	 * @param env
	 * @param namespace
	 * @param messageTypeCode
	 * @param version
	 * @return
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws AutobahnIdentityProviderException
	 */
	public Schema getSchema(String env, String namespace, String messageTypeCode, String version) throws URISyntaxException, IOException, AutobahnIdentityProviderException {
		final String correlationId = UUID.randomUUID().toString();

		return getSchema(env, namespace, messageTypeCode, version, correlationId);
	}

	/**
	 * Gets a single schema.
	 *
	 * @param env
	 * @param namespace
	 * @param messageTypeCode
	 * @param version
	 * @param correlationId
	 * @return
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws AutobahnIdentityProviderException
	 */
	public Schema getSchema(String env, String namespace, String messageTypeCode, String version, String correlationId) throws URISyntaxException, IOException, AutobahnIdentityProviderException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Getting schema: " + namespace + "/" + messageTypeCode + "/" + version + " in " + env);
		}
		// Same path rule as above. Here version is also a path segment.
		URI uri = new URIBuilder()
			.setScheme(schemaRegistryConfig.getHttpProtocol())
			.setHost(schemaRegistryConfig.getBaseSchemaUrl())
			.setPath("/namespaces/" + namespace + "/messageTypeCode/" + messageTypeCode + "/versions/" + version + "/schemas")
			.setParameter("env", env)
			.build();

		return fetchSchema(env, uri, correlationId);
	}

	/**
	 * Creates a response handler for JSON formatted responses that are expected to be a List<Schema> object
	 *
	 * @return
	 */
	private ResponseHandler<List<Schema>> createResponseHandler() {
		return new ResponseHandler<List<Schema>>() {

			@Override
			public List<Schema> handleResponse(final HttpResponse response) throws IOException {
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				// Any status of 300 or above becomes HttpResponseException. The fetch methods
				// catch it, so callers get an empty list or null, not an error.
				if (statusLine.getStatusCode() >= 300) {
					LOG.error("Request failed: " + statusLine.getStatusCode() + "\t" + statusLine.getReasonPhrase());
					throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
				}

				// The body must be a top-level JSON array. An object or an empty body makes
				// org.json throw JSONException, a runtime exception that the fetch methods do not
				// catch.
				JSONArray jsonArray = new JSONArray(EntityUtils.toString(entity));
				List<Schema> schemas = new ArrayList<>();

				// JavaTimeModule lets Jackson fill java.time fields of Schema. A new mapper is
				// built for every response.
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JavaTimeModule());

				for (int i = 0; i < jsonArray.length(); i++) {
					// Each element is turned back into a string and parsed by Jackson. An element
					// that is not a JSON object throws JSONException.
					Schema schema = mapper.readValue(jsonArray.getJSONObject(i).toString(), Schema.class);
					schemas.add(schema);
				}

				return schemas;
			}
		};
	}

	/**
	 * Creates a response handler for JSON formatted responses that are expected to be a Schema object
	 *
	 * @return
	 */
	private ResponseHandler<Schema> createResponseHandlerForSingleSchema() {
		return new ResponseHandler<Schema>() {

			@Override
			public Schema handleResponse(final HttpResponse response) throws IOException {
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				if (statusLine.getStatusCode() >= 300) {
					LOG.error("Request failed: " + statusLine.getStatusCode() + "\t" + statusLine.getReasonPhrase());
					throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
				}

				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JavaTimeModule());

				// The whole body is read as one Schema, not as an array.
				return mapper.readValue(EntityUtils.toString(entity), Schema.class);
			}
		};
	}


	/**
	 * Fetches a list of schemas (e.g. all schemas in an environment, all versions of a schema)
	 *
	 * @param env
	 * @param uri
	 * @param correlationId
	 * @return
	 * @throws AutobahnIdentityProviderException
	 * @throws IOException
	 */
	private List<Schema> fetchSchemas(String env, URI uri, String correlationId) throws AutobahnIdentityProviderException, IOException {

		HttpGet request = createHttpRequest(env, uri, correlationId);

		ResponseHandler<List<Schema>> responseHandler = createResponseHandler();

		// The client is created per call and closed in finally, so its connections are released on
		// success, on error status and on exceptions.
		CloseableHttpClient client = HttpClientBuilder.create().build();
		try {
			return client.execute(request, responseHandler);
		} catch (HttpResponseException httpResponseException) {
			LOG.debug("Problem reading schema list from Autobahn Schema Registry. Returning an empty list of schemas.", httpResponseException);
			return new ArrayList<Schema>();
		} catch (UnknownHostException e) {
			throw new UnknownHostException("Could not contact the schema registry due to the inability to find the server. Please check your schema registry URL. " + e.getMessage());
		} finally {
			client.close();
		}
	}

	/**
	 * Fetches a single schema
	 *
	 * @param env
	 * @param uri
	 * @param correlationId
	 * @return
	 * @throws AutobahnIdentityProviderException
	 * @throws IOException
	 */
	private Schema fetchSchema(String env, URI uri, String correlationId) throws AutobahnIdentityProviderException, IOException {

		HttpGet request = createHttpRequest(env, uri, correlationId);

		ResponseHandler<Schema> responseHandler = createResponseHandlerForSingleSchema();

		CloseableHttpClient client = HttpClientBuilder.create().build();
		try {
			return client.execute(request, responseHandler);
		} catch (HttpResponseException httpResponseException) {
			LOG.debug("Problem reading schema from Autobahn Schema Registry. Returning an empty schema.", httpResponseException);
			// Any status of 300 or above, for example 404, gives null, so callers must check for
			// null.
			return null;
		} catch (UnknownHostException e) {
			throw new UnknownHostException("Could not contact the schema registry due to the inability to find the server. Please check your schema registry URL. " + e.getMessage());
		} finally {
			client.close();
		}
	}

	/**
	 * Creates a generic GET request with the proper authentication headers
	 *
	 * @param environment
	 * @param uri
	 * @param correlationId
	 * @return
	 * @throws AutobahnIdentityProviderException
	 */
	private HttpGet createHttpRequest(String environment, URI uri, String correlationId) throws AutobahnIdentityProviderException {
		HttpGet request = new HttpGet(uri);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Get Schemas request URI: " + uri.toASCIIString() + " for env: " + environment);
		}

		try {
			// A token is fetched for every request. Its failures are turned into
			// AutobahnIdentityProviderException below, and the request is not sent.
			request.addHeader(XAUTHORIZATION_TOKEN, schemaRegistryConfig.getAutobahnIdentityProvider().getPiToken());
			request.addHeader(XAUTHORIZATION_ENVIRONMENT, environment);
			request.addHeader(CORRELATION_ID, correlationId);
			request.addHeader("Content-Type", "application/json");

			return request;
		} catch(UnsupportedEncodingException | AutobahnIdentityProviderException e) {
			final String errorMessage = "Failed to get PI token.";
			LOG.error(errorMessage, e);
			throw new AutobahnIdentityProviderException(errorMessage, e);
		}
	}

	ServiceConfig getSchemaRegistryConfig() {
		return schemaRegistryConfig;
	}
}
