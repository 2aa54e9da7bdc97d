package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's backend, which cannot be had here: a small HTTP server on loopback.
 * It answers the config endpoint {@code POST /api/v1/get-config} from the data folder's
 * {@code get-config/<provider>.json} files (an unknown provider gets an "error" entry), keeps each
 * JSON event POSTed to the analytics receiver {@code /receiver/api/v2/events} in {@link #events},
 * answers the privacy service {@code POST /api/v3/privacy/} with the data folder's
 * {@code privacy.json}, and serves every other path as a file of the data folder's {@code files/}.
 */
public final class StandInBackend implements AutoCloseable {

    public static final File DATA = new File("stubs/backend/data");

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File data;

    /** Serves at the host and port of the given URL, e.g. an acs domain of app_config.json. */
    public StandInBackend(String url, File data) throws IOException {
        URL address = new URL(url);
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/api/v1/get-config") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, getConfig(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/api/v3/privacy/") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, Files.readAllBytes(new File(data, "privacy.json").toPath()));
                return;
            }
            if (path.equals("/receiver/api/v2/events") && exchange.getRequestMethod().equals("POST")) {
                events.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(exchange, 200, new byte[0]);
                return;
            }
            File file = new File(data, "files" + path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } catch (JSONException e) {
            send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject getConfig(JSONObject request) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        JSONArray configs = request.getJSONArray("configs");
        for (int i = 0; i < configs.length(); i++) {
            String provider = configs.getJSONObject(i).getString("provider");
            File file = new File(data, "get-config/" + provider + ".json");
            answer.put(provider, file.isFile() && !provider.contains("/")
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject().put("error", "unknown_provider").put("message", "no config for " + provider));
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
