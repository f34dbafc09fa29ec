package com.valratix.fsframework.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Aliyun CloudMonitor (CMS) custom-event server, for tests: it is not Aliyun's
 * server. It takes the aliyun-cms SDK's POST /event/custom/upload (a JSON array of events), keeps
 * each event's name, group id and content for callers to read back, and answers
 * {"code":"200","msg":"success","requestId":...}. Signatures are not checked.
 */
public class CmsStubServer extends StubHttpServer {

    /** One event as the SDK sent it. */
    public record Event(String name, Long groupId, String content) {
    }

    private final List<Event> events = new CopyOnWriteArrayList<>();

    public CmsStubServer(int port) throws IOException {
        super(port);
        server.createContext("/event/custom/upload", this::upload);
    }

    /** Starts a server on the port (0 picks a free one). */
    public static CmsStubServer start(int port) throws IOException {
        CmsStubServer stub = new CmsStubServer(port);
        stub.server.start();
        return stub;
    }

    /** The events received so far, in order. */
    public List<Event> getEvents() {
        return List.copyOf(events);
    }

    private void upload(HttpExchange exchange) throws IOException {
        for (Object item : JSON.parseArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
            JSONObject event = (JSONObject) item;
            events.add(new Event(event.getString("name"), event.getLong("groupId"), event.getString("content")));
        }
        JSONObject answer = new JSONObject();
        answer.put("code", "200");
        answer.put("msg", "success");
        answer.put("requestId", UUID.randomUUID().toString());
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        start(port);
        System.out.println("CloudMonitor event stand-in listening on http://127.0.0.1:" + port);
    }
}
