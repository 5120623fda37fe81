package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/** One request to the stub server: path groups, query and form fields, JSON body, headers. */
public final class Call {

    public final Store store;
    public final String body;
    /** The body's bytes (multipart uploads). */
    public final byte[] raw;
    private final HttpExchange mExchange;
    private final Matcher mPath;
    private final Map<String, String> mParams = new LinkedHashMap<>();

    Call(HttpExchange exchange, Matcher path, Store store) throws IOException {
        this.store = store;
        mExchange = exchange;
        mPath = path;
        raw = exchange.getRequestBody().readAllBytes();
        body = new String(raw, StandardCharsets.UTF_8);
        parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body);
        }
    }

    private void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            mParams.put(key, value);
        }
    }

    /** Group i of the route's path pattern. */
    public String path(int i) {
        return mPath.group(i);
    }

    public long pathLong(int i) {
        return Long.parseLong(mPath.group(i));
    }

    /** A query or form field, or null. */
    public String param(String name) {
        return mParams.get(name);
    }

    public String header(String name) {
        return mExchange.getRequestHeaders().getFirst(name);
    }

    /** The JSON body (null when there is none). */
    public JsonElement json() {
        return body.isEmpty() ? null : new JsonParser().parse(body);
    }

    public <T> T json(Class<T> type) {
        return StubServer.GSON.fromJson(body, type);
    }
}
