package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stub server's data: the app definition read from app.json, and what the app has sent since
 * (users, tokens, carts, orders...), kept in memory by the routes. "{server}" in app.json
 * stands for the server's own URL (its pictures, see StartRoutes).
 */
public final class Store {

    private final Path mFile;
    private final String mUrl;
    private final AtomicLong mIds = new AtomicLong(100000);
    /** The app definition. Routes may change it (new items, ratings...). */
    public volatile JsonObject app;
    /** State of the routes, by a key each *Routes class chooses ("takeaway.carts"...). */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** Session token -> user object (JSON as the app gets it). */
    public final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    Store(Path file, String url) {
        mFile = file;
        mUrl = url;
        reset();
    }

    /** Reads app.json again and forgets everything the app sent. */
    public synchronized void reset() {
        try {
            app = new JsonParser().parse(new String(Files.readAllBytes(mFile), StandardCharsets.UTF_8).replace("{server}", mUrl)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        state.clear();
        tokens.clear();
    }

    public long nextId() {
        return mIds.incrementAndGet();
    }

    public JsonArray gadgets() {
        return app.getAsJsonArray("gadgets");
    }

    /** The gadget with that id, or null. */
    public JsonObject gadget(long id) {
        for (JsonElement g : gadgets()) {
            if (g.getAsJsonObject().get("id").getAsLong() == id) return g.getAsJsonObject();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T state(String key, java.util.function.Supplier<T> create) {
        return (T) state.computeIfAbsent(key, k -> create.get());
    }
}
