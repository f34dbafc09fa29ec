package com.valratix.fsframework.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Aliyun OSS server, for tests and the example: it is not Aliyun's server.
 * It covers the object calls of the OSS SDK on 127.0.0.1: PUT stores the body under the request
 * path (path style, so /bucket/key), GET returns it or a 404 NoSuchKey error body, DELETE removes it.
 * Objects live in memory; signatures, expiry and ACLs are not checked.
 */
public class OssStubServer extends StubHttpServer {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public OssStubServer(int port) throws IOException {
        super(port);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one). */
    public static OssStubServer start(int port) throws IOException {
        OssStubServer stub = new OssStubServer(port);
        stub.server.start();
        return stub;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
        exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            objects.put(path, body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            exchange.sendResponseHeaders(200, -1);
        } else if ("DELETE".equals(method)) {
            objects.remove(path);
            exchange.sendResponseHeaders(204, -1);
        } else if ("GET".equals(method) && objects.containsKey(path)) {
            byte[] body = objects.get(path);
            exchange.getResponseHeaders().set("ETag", etag(body));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Last-Modified", exchange.getResponseHeaders().getFirst("Date"));
            send(exchange, 200, body);
        } else {
            String code = "GET".equals(method) ? "NoSuchKey" : "MethodNotAllowed";
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + code
                    + " " + path + "</Message><RequestId>" + exchange.getResponseHeaders().getFirst("x-oss-request-id")
                    + "</RequestId><HostId>127.0.0.1</HostId></Error>";
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            send(exchange, "GET".equals(method) ? 404 : 405, xml.getBytes(StandardCharsets.UTF_8));
        }
        exchange.close();
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        start(port);
        System.out.println("OSS stand-in listening on http://127.0.0.1:" + port);
    }
}
