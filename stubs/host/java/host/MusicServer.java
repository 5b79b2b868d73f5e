/*
 * Stand-in for the music server behind HttpUrl: a small HTTP server on 127.0.0.1 that answers
 * POST music/getActualMusicById from the catalogue file beside it (host/music-catalogue.json,
 * id -> title, url, artist, album). The app finds it through its own setting, music_server_addr
 * in unisound/config/config.mg on external storage (writeConfig).
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MusicServer {
    public static final String PATH = "/music/getActualMusicById";
    private static HttpServer server;
    private static String address;
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    private MusicServer() {
    }

    /** Starts the server once, on an ephemeral port; returns its base address "http://127.0.0.1:PORT/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            JsonObject catalogue;
            try (InputStream in = MusicServer.class.getResourceAsStream("music-catalogue.json")) {
                catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(PATH, exchange -> answer(exchange, catalogue));
            server.start();
            address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return address;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bodies of the requests answered so far, oldest first. */
    public static List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Writes externalStorageDir/unisound/config/config.mg with music_server_addr=addr; the app
     * appends "music/getActualMusicById" to it, so addr is the base address that start returns.
     */
    public static File writeConfig(File externalStorageDir, String addr) throws IOException {
        File file = new File(externalStorageDir, "unisound/config/config.mg");
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1)) {
            out.write("music_server_addr=" + addr + "\n");
        }
        return file;
    }

    /**
     * Request: {"version", "businessType", "command", "data": {"id", "udid"}, "tcl"}. Answer: the
     * request's version, businessType and command with returnCode "0" and the song as data, or
     * returnCode "1" and a returnMsg when the id is not in the catalogue.
     */
    private static void answer(HttpExchange exchange, JsonObject catalogue) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject request;
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                requests.add(text);
                JsonElement body = JsonParser.parseString(text);
                request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                request = new JsonObject();
            }
            JsonObject data = request.has("data") && request.get("data").isJsonObject()
                    ? request.getAsJsonObject("data") : new JsonObject();
            String id = data.has("id") && !data.get("id").isJsonNull() ? data.get("id").getAsString() : null;

            JsonObject response = new JsonObject();
            for (String key : new String[] {"version", "businessType", "command"}) {
                if (request.has(key)) {
                    response.add(key, request.get(key));
                }
            }
            if (id != null && catalogue.has(id)) {
                response.addProperty("returnCode", "0");
                response.addProperty("returnMsg", "success");
                response.add("data", catalogue.get(id));
            } else {
                response.addProperty("returnCode", "1");
                response.addProperty("returnMsg", "no music for id " + id);
            }
            byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
