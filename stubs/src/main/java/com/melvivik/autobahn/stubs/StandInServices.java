/*
 * Keeps all service state (tokens, queued messages and their visibility) in memory for as long as
 * the object runs, and writes Kinesis records and mails to files in the output folder, which tests
 * read back; shared starts one instance per JVM and publishes its settings as system properties.
 */
package com.melvivik.autobahn.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside services the SDK talks to, all on this machine:
 * <ul>
 * <li>over plain HTTP: the identity token service ({@code POST /tokens}), the key service
 * ({@code GET /key/access}), the admin service ({@code GET /configuration/streams}), the schema
 * registry (answered from a folder of schema files) and SQS (JSON protocol: SendMessage,
 * ReceiveMessage, DeleteMessage);</li>
 * <li>over HTTPS with a self-signed certificate: Kinesis (JSON protocol: PutRecord, PutRecords) and
 * SES (query protocol: SendEmail).</li>
 * </ul>
 * Every Kinesis record is appended, one line each, to {@code <stream>.log} in the output folder;
 * a stream may be routed to a queue, standing in for the routing engine that feeds consumer queues.
 * Each mail goes to {@code ses.log}. On start it writes {@code regions.xml} for the AWS SDK.
 * Settings (a properties file): user, password, systemCode, admin.streams, status.stream,
 * route.STREAM=QUEUE, queues, schema.folder, output.folder, http.port, https.port (0 = a free port),
 * token.minutes, keys.minutes, visibility.seconds.
 */
public final class StandInServices {

    private final Properties settings;
    private final File outputFolder;
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    private final Map<String, List<QueuedMessage>> queues = new LinkedHashMap<>();
    private final List<String> streams = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private static StandInServices shared;

    private static final class QueuedMessage {
        final String messageId = UUID.randomUUID().toString();
        final String body;
        String receiptHandle;
        long invisibleUntil;

        QueuedMessage(String body) {
            this.body = body;
        }
    }

    private StandInServices(Properties settings) {
        this.settings = settings;
        this.outputFolder = new File(settings.getProperty("output.folder", "target/standin-output"));
        for (String queue : list("queues")) {
            queues.put(queue, new ArrayList<>());
        }
        streams.addAll(list("admin.streams"));
        streams.add(settings.getProperty("status.stream"));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/sample/standin.properties")) {
            settings.load(in);
        }
        StandInServices services = start(settings);
        System.out.println("Stand-in services running. JVM settings for a caller:");
        StringBuilder flags = new StringBuilder();
        services.jvmSettings().forEach((key, value) -> flags.append(" -D").append(key).append('=').append(value));
        System.out.println(flags.toString().trim());
        for (String queue : services.queues.keySet()) {
            System.out.println("Queue " + queue + ": " + services.queueUrl(queue));
        }
    }

    /**
     * Starts both servers; ports of 0 are taken from the free ones.
     */
    public static StandInServices start(Properties settings) throws Exception {
        StandInServices services = new StandInServices(settings);
        services.outputFolder.mkdirs();
        services.http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("http.port", "0"))), 0);
        services.http.createContext("/", services::handleHttp);
        services.http.start();
        services.https = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("https.port", "0"))), 0);
        services.https.setHttpsConfigurator(new HttpsConfigurator(services.selfSignedContext()));
        services.https.createContext("/", services::handleHttps);
        services.https.start();
        services.writeRegions();
        return services;
    }

    /**
     * For tests: the sample setup under {@code root}/stubs/sample on free ports, started once per
     * JVM, with a two-second visibility timeout; the SDK is pointed at it through system properties.
     */
    public static synchronized StandInServices shared(File root) throws Exception {
        if (shared == null) {
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream(new File(root, "stubs/sample/standin.properties"))) {
                settings.load(in);
            }
            settings.setProperty("http.port", "0");
            settings.setProperty("https.port", "0");
            settings.setProperty("visibility.seconds", "2");
            settings.setProperty("schema.folder", new File(root, "stubs/sample/schemas").getPath());
            shared = start(settings);
            shared.jvmSettings().forEach(System::setProperty);
        }
        return shared;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public String queueUrl(String queue) {
        return httpBase() + "/queue/" + queue;
    }

    public File getOutputFolder() {
        return outputFolder;
    }

    /**
     * The system properties that point the SDK at these services.
     */
    public Map<String, String> jvmSettings() {
        Map<String, String> jvm = new LinkedHashMap<>();
        jvm.put("pi.url", httpBase() + "/tokens");
        jvm.put("keys.url", httpBase() + "/key/access");
        jvm.put("admin.url", httpBase() + "/configuration/streams");
        jvm.put("baseSchemaUrl", "localhost:" + http.getAddress().getPort());
        jvm.put("httpProtocol", "http");
        jvm.put("com.amazonaws.regions.RegionUtils.fileOverride", new File(outputFolder, "regions.xml").getAbsolutePath());
        jvm.put("com.amazonaws.sdk.disableCertChecking", "true");
        jvm.put("com.amazonaws.sdk.disableCbor", "true");
        jvm.put("com.amazonaws.sdk.disableEc2Metadata", "true");
        jvm.put("aws.accessKeyId", "standin-key");
        jvm.put("aws.secretKey", "standin-secret");
        return jvm;
    }

    private String httpBase() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String value : settings.getProperty(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    // ---- plain HTTP: identity, keys, admin, schema registry, SQS

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                handleSqs(exchange, target.substring(target.indexOf('.') + 1), JsonParser.parseString(body(exchange)).getAsJsonObject());
            } else if (path.equals("/tokens") && exchange.getRequestMethod().equals("POST")) {
                handleToken(exchange);
            } else if (!isValidToken(exchange.getRequestHeaders().getFirst("X-Authorization"))) {
                send(exchange, 401, message("Token is missing, unknown or expired."));
            } else if (path.equals("/key/access")) {
                send(exchange, 200, keys());
            } else if (path.equals("/configuration/streams")) {
                send(exchange, 200, adminStreams());
            } else {
                handleRegistry(exchange, path, query(exchange).get("env"));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, message(String.valueOf(e)));
        }
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        if (settings.getProperty("user").equals(text(request, "userName")) && settings.getProperty("password").equals(text(request, "password"))) {
            long expiry = Instant.now().getEpochSecond() + 60L * Long.parseLong(settings.getProperty("token.minutes", "60"));
            String token = "stub." + expiry + "." + UUID.randomUUID();
            synchronized (tokens) {
                tokens.put(token, expiry);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("data", token);
            send(exchange, 201, answer.toString());
        } else {
            send(exchange, 401, message("Invalid user name or password."));
        }
    }

    private boolean isValidToken(String token) {
        synchronized (tokens) {
            Long expiry = tokens.get(token);
            return expiry != null && expiry > Instant.now().getEpochSecond();
        }
    }

    private String keys() {
        Instant now = Instant.now();
        JsonObject keys = new JsonObject();
        keys.addProperty("key", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
        keys.addProperty("secretKey", UUID.randomUUID().toString());
        keys.addProperty("sessionToken", UUID.randomUUID().toString());
        keys.addProperty("valid-from", now.toString());
        keys.addProperty("valid-until", now.plusSeconds(60L * Long.parseLong(settings.getProperty("keys.minutes", "30"))).toString());
        keys.addProperty("originatingSystemCode", settings.getProperty("systemCode"));
        return keys.toString();
    }

    private String adminStreams() {
        JsonArray answer = new JsonArray();
        int priority = 1;
        for (String name : list("admin.streams")) {
            JsonObject stream = new JsonObject();
            stream.addProperty("name", name);
            stream.addProperty("region", "us-east-1");
            stream.addProperty("priority", priority++);
            answer.add(stream);
        }
        return answer.toString();
    }

    /**
     * The three registry lookups: all schemas of an environment, all versions of one type, one
     * version (404 when missing).
     */
    private void handleRegistry(HttpExchange exchange, String path, String env) throws IOException {
        String[] parts = path.split("/");
        JsonArray found = new JsonArray();
        File[] files = new File(settings.getProperty("schema.folder")).listFiles();
        for (File file : files == null ? new File[0] : files) {
            JsonObject schema = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean deployed = false;
            for (JsonElement deployedIn : schema.getAsJsonArray("deployedInEnvironments")) {
                deployed |= deployedIn.getAsString().equalsIgnoreCase(env);
            }
            boolean matches = path.equals("/schemas")
                    || (parts.length >= 7 && parts[1].equals("namespaces") && parts[3].equals("messageTypeCode")
                    && parts[2].equalsIgnoreCase(text(schema, "namespace")) && parts[4].equalsIgnoreCase(text(schema, "messageTypeCode"))
                    && (parts[5].equals("schemas") || parts[6].equalsIgnoreCase(text(schema, "version"))));
            if (deployed && matches) {
                found.add(schema);
            }
        }
        if (!path.endsWith("/schemas") && !path.endsWith("/schemas/versions")) {
            send(exchange, 404, message("Unknown path."));
        } else if (path.startsWith("/namespaces/") && path.contains("/versions/") && path.endsWith("/schemas")) {
            if (found.size() == 0) {
                send(exchange, 404, message("Schema not found."));
            } else {
                send(exchange, 200, found.get(0).toString());
            }
        } else {
            send(exchange, 200, found.toString());
        }
    }

    private void handleSqs(HttpExchange exchange, String action, JsonObject request) throws IOException {
        String queueUrl = text(request, "QueueUrl");
        List<QueuedMessage> queue = queues.get(queueUrl == null ? null : queueUrl.substring(queueUrl.lastIndexOf('/') + 1));
        if (queue == null) {
            sendAws(exchange, 400, "application/x-amz-json-1.0", "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
            return;
        }
        JsonObject answer = new JsonObject();
        synchronized (queue) {
            // Send ignores DelaySeconds and message attributes, so a sent message is receivable at
            // once, unlike SQS, which honours a delay.
            if (action.equals("SendMessage")) {
                QueuedMessage message = new QueuedMessage(text(request, "MessageBody"));
                queue.add(message);
                answer.addProperty("MessageId", message.messageId);
                answer.addProperty("MD5OfMessageBody", md5(message.body));
            } else if (action.equals("ReceiveMessage")) {
                // Any MaxNumberOfMessages is honoured and WaitTimeSeconds is ignored, so a receive
                // answers at once; SQS allows at most 10 messages per receive and long-polls when
                // a wait is given.
                int max = request.has("MaxNumberOfMessages") ? request.get("MaxNumberOfMessages").getAsInt() : 1;
                long hideFor = 1000L * (request.has("VisibilityTimeout") ? request.get("VisibilityTimeout").getAsInt()
                        : Integer.parseInt(settings.getProperty("visibility.seconds", "30")));
                JsonArray messages = new JsonArray();
                long now = System.currentTimeMillis();
                // Messages come back oldest first in send order, which a standard SQS queue does
                // not promise.
                for (QueuedMessage message : queue) {
                    if (messages.size() < max && message.invisibleUntil <= now) {
                        message.invisibleUntil = now + hideFor;
                        message.receiptHandle = UUID.randomUUID().toString();
                        JsonObject received = new JsonObject();
                        received.addProperty("MessageId", message.messageId);
                        received.addProperty("ReceiptHandle", message.receiptHandle);
                        received.addProperty("MD5OfBody", md5(message.body));
                        received.addProperty("Body", message.body);
                        messages.add(received);
                    }
                }
                answer.add("Messages", messages);
            } else if (action.equals("DeleteMessage")) {
                String receiptHandle = text(request, "ReceiptHandle");
                // A handle matching no message is ignored without error, whereas SQS rejects an
                // invalid handle with ReceiptHandleIsInvalid; only the handle from a message's
                // latest receive matches here.
                queue.removeIf(message -> receiptHandle.equals(message.receiptHandle));
            } else {
                sendAws(exchange, 400, "application/x-amz-json-1.0", "InvalidAction", "Unsupported action " + action);
                return;
            }
        }
        send(exchange, 200, answer.toString(), "application/x-amz-json-1.0");
    }

    // ---- HTTPS: Kinesis and SES

    private void handleHttps(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            String body = body(exchange);
            if (target == null) {
                handleSes(exchange, form(body));
                return;
            }
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String stream = text(request, "StreamName");
            if (!streams.contains(stream)) {
                sendAws(exchange, 400, "application/x-amz-json-1.1", "ResourceNotFoundException", "Stream " + stream + " not found.");
                return;
            }
            JsonArray records = new JsonArray();
            if (target.endsWith(".PutRecords")) {
                for (JsonElement entry : request.getAsJsonArray("Records")) {
                    records.add(putRecord(stream, entry.getAsJsonObject()));
                }
                JsonObject answer = new JsonObject();
                // Every record is accepted, so the partial failures Kinesis can report in
                // PutRecords never occur here.
                answer.addProperty("FailedRecordCount", 0);
                answer.add("Records", records);
                send(exchange, 200, answer.toString(), "application/x-amz-json-1.1");
            } else if (target.endsWith(".PutRecord")) {
                send(exchange, 200, putRecord(stream, request).toString(), "application/x-amz-json-1.1");
            } else {
                sendAws(exchange, 400, "application/x-amz-json-1.1", "InvalidAction", "Unsupported action " + target);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, message(String.valueOf(e)));
        }
    }

    private synchronized JsonObject putRecord(String stream, JsonObject entry) throws IOException {
        String data = new String(Base64.getDecoder().decode(text(entry, "Data")), StandardCharsets.UTF_8);
        append(stream + ".log", data.replace("\n", " ") + "\n");
        String queue = settings.getProperty("route." + stream);
        if (queue != null && queues.containsKey(queue)) {
            List<QueuedMessage> messages = queues.get(queue);
            synchronized (messages) {
                messages.add(new QueuedMessage(data));
            }
        }
        JsonObject result = new JsonObject();
        // Every record gets one fixed shard id and a nanoTime sequence number, whatever its
        // partition key; Kinesis chooses the shard by hashing the partition key.
        result.addProperty("SequenceNumber", String.valueOf(System.nanoTime()));
        result.addProperty("ShardId", "shardId-000000000000");
        return result;
    }

    private void handleSes(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!"SendEmail".equals(form.get("Action"))) {
            send(exchange, 400, "<ErrorResponse><Error><Code>InvalidAction</Code></Error></ErrorResponse>", "text/xml");
            return;
        }
        String messageId = UUID.randomUUID().toString();
        // Mail is only logged: no verified sender is needed, as SES requires, and only the first
        // To address, the subject and the HTML body are kept.
        synchronized (this) {
            append("ses.log", "MessageId: " + messageId + "\nFrom: " + form.get("Source")
                    + "\nTo: " + form.get("Destination.ToAddresses.member.1")
                    + "\nSubject: " + form.get("Message.Subject.Data")
                    + "\n\n" + form.get("Message.Body.Html.Data") + "\n----\n");
        }
        send(exchange, 200, "<SendEmailResponse xmlns=\"http://ses.amazonaws.com/doc/2010-12-01/\"><SendEmailResult><MessageId>"
                + messageId + "</MessageId></SendEmailResult><ResponseMetadata><RequestId>" + UUID.randomUUID()
                + "</RequestId></ResponseMetadata></SendEmailResponse>", "text/xml");
    }

    // ---- helpers

    private SSLContext selfSignedContext() throws Exception {
        File keystore = new File(outputFolder, "standin.p12");
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's certificate");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The regions file of the AWS SDK: kinesis and email in us-east-1 over HTTPS here, sqs over HTTP.
     */
    private void writeRegions() throws IOException {
        String httpsHost = "localhost:" + https.getAddress().getPort();
        StringBuilder xml = new StringBuilder("<XmlFile><Regions><Region><Name>us-east-1</Name>");
        for (String[] endpoint : new String[][] {{"kinesis", httpsHost, "false"}, {"email", httpsHost, "false"},
                {"sqs", "localhost:" + http.getAddress().getPort(), "true"}}) {
            xml.append("<Endpoint><ServiceName>").append(endpoint[0]).append("</ServiceName><Http>").append(endpoint[2])
                    .append("</Http><Https>").append(!Boolean.parseBoolean(endpoint[2])).append("</Https><Hostname>")
                    .append(endpoint[1]).append("</Hostname></Endpoint>");
        }
        xml.append("</Region></Regions></XmlFile>\n");
        Files.write(new File(outputFolder, "regions.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void append(String file, String text) throws IOException {
        Files.write(new File(outputFolder, file).toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String text(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendAws(HttpExchange exchange, int status, String contentType, String type, String text) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", text);
        send(exchange, status, error.toString(), contentType);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body, "application/json");
    }

    private static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
