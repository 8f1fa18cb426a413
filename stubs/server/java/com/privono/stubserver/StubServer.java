/* Stands in for the app's backend (the real backend is not part of this project, and the IM and
 * upload jobs need one): starts the IM server (ImServer) and one HTTP server that holds the
 * upload-token service and storage (UploadService) and the backend's own push call:
 *   POST /push?to=USER  (query or form fields: to, title, content, from) -> a ServerPush to USER.
 * Start: mvn -q compile exec:java -Dexec.mainClass=com.privono.stubserver.StubServer
 *        [-Dstub.imPort=9092] [-Dstub.httpPort=9093]; listens on 127.0.0.1 only. */
package com.privono.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    private final ImServer im;
    private final HttpServer http;

    private StubServer(int imPort, int httpPort) throws IOException {
        im = new ImServer(imPort);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/push", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                push(ex);
            }
        });
        new UploadService("http://127.0.0.1:" + httpPort).register(http);
    }

    public static StubServer start(int imPort, int httpPort) throws IOException {
        StubServer stub = new StubServer(imPort, httpPort);
        stub.im.start();
        stub.http.start();
        log("IM server on 127.0.0.1:" + imPort + ", HTTP on 127.0.0.1:" + httpPort);
        return stub;
    }

    public ImServer im() {
        return im;
    }

    public void stop() {
        http.stop(0);
        im.stop();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("stub.imPort", 9092), Integer.getInteger("stub.httpPort", 9093));
    }

    static void log(String text) {
        System.out.println("StubServer: " + text);
    }

    private void push(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String text : new String[]{query == null ? "" : query, body.toString("UTF-8")}) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        int status = 400;
        String answer = "{\"error\":\"to is missing\"}";
        if (fields.containsKey("to")) {
            boolean delivered = im.push(fields.containsKey("from") ? fields.get("from") : "system", fields.get("to"),
                    fields.containsKey("title") ? fields.get("title") : "", fields.containsKey("content") ? fields.get("content") : "");
            status = 200;
            answer = "{\"code\":0,\"delivered\":" + delivered + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
