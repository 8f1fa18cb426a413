/* Stands in for the app's backend upload side (the real backend is not part of this project, and
 * Uploader / MainActivity.upLoadImageToQN need it): the upload-token service and the storage host
 * that the Qiniu stand-in form-uploads to.
 * Paths on baseUrl:
 *   POST /uploadToken?tokenCount=N (or form field tokenCount) -> {"response_code":"000000",
 *        "response_data":{"url":baseUrl+"/files/","tokens":[{"token","key"} x N]}}; bad N -> "100001"
 *   POST /  multipart form (token, key, file) -> {"key","hash"}; a token not issued here -> 401
 *   GET  /files/<key> -> the stored bytes */
package com.privono.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps issued tokens and uploaded files only in in-memory maps, so a restart drops every token
 * and file, unlike a storage service that keeps them.
 */
public class UploadService {
    private static final int MAX_TOKENS = 100;
    private static final Pattern PART_NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokenKeys = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<String, String>();

    public UploadService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void register(HttpServer server) {
        server.createContext("/uploadToken", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                issueTokens(ex);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if ("POST".equals(ex.getRequestMethod()) && "/".equals(ex.getRequestURI().getPath())) {
                    store(ex);
                } else {
                    json(ex, 404, "{\"error\":\"no such path\"}");
                }
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String key = ex.getRequestURI().getPath().substring("/files/".length());
                byte[] data = files.get(key);
                if (data == null) {
                    json(ex, 404, "{\"error\":\"no such file\"}");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", fileTypes.get(key));
                send(ex, 200, data);
            }
        });
    }

    private void issueTokens(HttpExchange ex) throws IOException {
        Map<String, String> form = formFields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> query = formFields(ex.getRequestURI().getRawQuery());
        String countText = query.containsKey("tokenCount") ? query.get("tokenCount") : form.get("tokenCount");
        int count;
        try {
            count = Integer.parseInt(countText.trim());
        } catch (RuntimeException e) {
            count = 0;
        }
        if (count < 1 || count > MAX_TOKENS) {
            json(ex, 200, "{\"response_code\":\"100001\",\"response_message\":\"tokenCount 无效: " + count + "\"}");
            return;
        }
        StringBuilder tokens = new StringBuilder();
        for (int i = 0; i < count; i++) {
            byte[] raw = new byte[24];
            random.nextBytes(raw);
            String token = hex(raw);
            String key = UUID.randomUUID().toString().replace("-", "");
            tokenKeys.put(token, key);
            tokens.append(i == 0 ? "" : ",").append("{\"token\":\"").append(token).append("\",\"key\":\"").append(key).append("\"}");
        }
        json(ex, 200, "{\"response_code\":\"000000\",\"response_data\":{\"url\":\"" + baseUrl + "/files/\",\"tokens\":[" + tokens + "]}}");
    }

    private void store(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (contentType == null || !contentType.contains("boundary=")) {
            json(ex, 400, "{\"error\":\"multipart form expected\"}");
            return;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> types = new HashMap<String, String>();
        Map<String, byte[]> parts = parts(body, boundary, types);
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        // A token is accepted only when this instance issued it, which is checked by a lookup in
        // memory; a Qiniu upload token is instead a signed string of access key, signature and
        // encoded policy that is checked without such a lookup.
        String issuedKey = token == null ? null : tokenKeys.get(token);
        if (issuedKey == null) {
            json(ex, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : issuedKey;
        if (!key.equals(issuedKey)) {
            json(ex, 403, "{\"error\":\"key does not match token\"}");
            return;
        }
        byte[] data = parts.get("file");
        if (data == null) {
            json(ex, 400, "{\"error\":\"file is missing\"}");
            return;
        }
        files.put(key, data);
        fileTypes.put(key, types.containsKey("file") ? types.get("file") : "application/octet-stream");
        System.out.println("UploadService stored " + key + " (" + data.length + " bytes)");
        // The hash sent back is the plain hex SHA-1 of the bytes, whereas Qiniu returns its own
        // etag as a URL-safe Base64 string.
        json(ex, 200, "{\"key\":\"" + key + "\",\"hash\":\"" + sha1(data) + "\"}");
    }

    // 按 boundary 切分表单；ISO-8859-1 逐字节对应，二进制内容不变
    private static Map<String, byte[]> parts(byte[] body, String boundary, Map<String, String> types) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0 && !all.startsWith("--", pos + delim.length())) {
            int headEnd = all.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : all.indexOf("\r\n" + delim, headEnd);
            if (next < 0) {
                break;
            }
            String head = all.substring(pos + delim.length(), headEnd);
            Matcher name = PART_NAME.matcher(head);
            if (name.find()) {
                parts.put(name.group(1), all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                Matcher type = PART_TYPE.matcher(head);
                if (type.find()) {
                    types.put(name.group(1), type.group(1));
                }
            }
            pos = next + 2;
        }
        return parts;
    }

    private static Map<String, String> formFields(String text) {
        Map<String, String> fields = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String sha1(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void json(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
