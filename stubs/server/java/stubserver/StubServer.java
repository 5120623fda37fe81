package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub backend of the app (not the real service): a small HTTP server on 127.0.0.1 that answers the
 * paths of LannorenApi from an app definition file (app.json) and keeps what the app sends.
 * Each *Routes class registers its routes in {@link #start}.
 * Run alone: java stubserver.StubServer stubs/server/app.json [port]
 */
public final class StubServer {

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new GsonBuilder().create();

    private final HttpServer mServer;
    private final Store mStore;
    private final List<Route> mRoutes = new CopyOnWriteArrayList<>();

    private StubServer(Path appJson, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mStore = new Store(appJson, url());
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/", this::dispatch);
    }

    public static StubServer start(Path appJson, int port) throws IOException {
        StubServer server = new StubServer(appJson, port);
        StartRoutes.register(server);
        LoginRoutes.register(server);
        InfoRoutes.register(server);
        TakeAwayRoutes.register(server);
        PromoRoutes.register(server);
        BookingRoutes.register(server);
        server.mServer.start();
        return server;
    }

    /** Adds a route; pathRegex is matched against the whole path, its groups go to the Call. */
    public void on(String method, String pathRegex, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    public Store store() {
        return mStore;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            reply = null;
            for (Route route : mRoutes) {
                Matcher m = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    reply = route.handler.handle(new Call(exchange, m, mStore));
                    break;
                }
            }
            if (reply == null) {
                reply = Reply.error(404, "No route for " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.bytes != null ? reply.type : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Paths.get(args.length > 0 ? args[0] : "stubs/server/app.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("stub server on " + server.url());
    }
}
