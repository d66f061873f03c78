/*
 * Stand-in for the app's servers (stations.example, station.example, music-search.example and the
 * audio on stream.example), which do not exist here. It answers HTTP proxy requests by host and
 * path from the data files in stubs/server/data; the app reaches it through the JVM's
 * http.proxyHost and http.proxyPort, which start() points at it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

public class RadioServer {

    /** Audio: 8 kHz, mono, 16-bit PCM in a WAV container. */
    static final int SAMPLE_RATE = 8000;
    static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    /** A song file lasts this long; a stream sends STREAM_BURST_SECONDS at once, then real time. */
    static final int SONG_FILE_SECONDS = 2;
    static final int STREAM_BURST_SECONDS = 10;
    static final int STREAM_MAX_SECONDS = 60;

    final List<Map<String, String>> stations;
    final Map<String, Map<String, String>> songs = new LinkedHashMap<>();
    private final LongSupplier clock;
    private HttpServer server;

    public RadioServer(Path dataDir, LongSupplier clock) throws IOException {
        this.clock = clock;
        this.stations = readTsv(dataDir.resolve("stations.tsv"));
        for (Map<String, String> song : readTsv(dataDir.resolve("songs.tsv"))) {
            songs.put(song.get("id"), song);
        }
    }

    /** Starts on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public static RadioServer start() throws IOException {
        return start(System::currentTimeMillis);
    }

    /** As start(), with the clock that decides what is on air. */
    public static RadioServer start(LongSupplier clock) throws IOException {
        RadioServer radioServer = new RadioServer(Paths.get("stubs/server/data"), clock);
        radioServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        radioServer.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "radio-server");
            thread.setDaemon(true);
            return thread;
        }));
        radioServer.server.createContext("/", radioServer::handle);
        radioServer.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(radioServer.server.getAddress().getPort()));
        return radioServer;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static List<Map<String, String>> readTsv(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] header = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            URI uri = exchange.getRequestURI();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String path = uri.getPath();
            String[] parts = path.split("/");

            if (host.equals("stations.example") && path.equals("/get.php") && query.containsKey("stations")) {
                sendJson(exchange, stationsJson());
            } else if (host.equals("stations.example") && parts.length == 5 && path.startsWith("/api/station/")
                    && parts[4].equals("air-info")) {
                sendJson(exchange, airInfoJson(parts[3]));
            } else if (host.equals("station.example") && path.equals("/get.php") && query.containsKey("playlist")) {
                sendJson(exchange, playlistJson(intOr(query.get("limit"), 20), intOr(query.get("page"), 1),
                        query.get("station_id")));
            } else if (host.equals("music-search.example") && path.equals("/api/music/search")) {
                sendJson(exchange, searchJson(query.get("q")));
            } else if (host.equals("stream.example") && parts.length == 3 && parts[1].equals("songs")
                    && songs.containsKey(parts[2].replace(".wav", ""))) {
                sendSong(exchange, parts[2].replace(".wav", ""));
            } else if (host.equals("stream.example") && parts.length == 4 && parts[1].equals("stream")
                    && station(parts[2]) != null) {
                sendStream(exchange, Integer.parseInt(parts[2]));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException e) {
            // the client went away, e.g. a stream that was stopped
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static int intOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    Map<String, String> station(String id) {
        for (Map<String, String> station : stations) {
            if (station.get("id").equals(id)) {
                return station;
            }
        }
        return null;
    }

    /** Every station with the fields the app reads; empty optional cells are left out. */
    String stationsJson() {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> station : stations) {
            json.append(json.length() > 1 ? "," : "").append('{');
            boolean first = true;
            for (Map.Entry<String, String> field : station.entrySet()) {
                if (field.getKey().equals("songs") || field.getValue().isEmpty()) {
                    continue;
                }
                boolean number = field.getKey().equals("id") || field.getKey().equals("position")
                        || field.getKey().equals("published") || field.getKey().equals("return_song_info");
                json.append(first ? "" : ",").append(quote(field.getKey())).append(':')
                        .append(number ? field.getValue() : quote(field.getValue()));
                first = false;
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    /** A song aired at a station, from startMs (wall clock) on. */
    static final class Aired {
        final Map<String, String> song;
        final Map<String, String> station;
        final long startMs;

        Aired(Map<String, String> song, Map<String, String> station, long startMs) {
            this.song = song;
            this.station = station;
            this.startMs = startMs;
        }
    }

    /**
     * The station's songs, newest first, as its song list plays round and round from the epoch:
     * the song on air now, then those before it, count in all.
     */
    List<Aired> aired(Map<String, String> station, int count) {
        List<Map<String, String>> list = new ArrayList<>();
        for (String id : station.get("songs").split(",")) {
            if (songs.containsKey(id)) {
                list.add(songs.get(id));
            }
        }
        List<Aired> aired = new ArrayList<>();
        if (list.isEmpty()) {
            return aired;
        }
        long cycleMs = 0;
        for (Map<String, String> song : list) {
            cycleMs += Long.parseLong(song.get("seconds")) * 1000;
        }
        long now = clock.getAsLong();
        long cycleStart = now - Math.floorMod(now, cycleMs);
        int index = 0;
        long start = cycleStart;
        while (start + Long.parseLong(list.get(index).get("seconds")) * 1000 <= now) {
            start += Long.parseLong(list.get(index).get("seconds")) * 1000;
            index++;
        }
        while (aired.size() < count) {
            aired.add(new Aired(list.get(index), station, start));
            index = (index + list.size() - 1) % list.size();
            start -= Long.parseLong(list.get(index).get("seconds")) * 1000;
        }
        return aired;
    }

    static String songName(Map<String, String> song) {
        return song.get("artist") + " - " + song.get("title");
    }

    static String songUrl(Map<String, String> song) {
        return "http://stream.example/songs/" + song.get("id") + ".wav";
    }

    /** The song on air now; an unknown station or one with no songs has none: an empty name. */
    String airInfoJson(String stationId) {
        Map<String, String> station = station(stationId);
        List<Aired> now = station == null ? new ArrayList<>() : aired(station, 1);
        if (now.isEmpty()) {
            return "{\"last_song_name\":\"\",\"last_song_download_link\":null}";
        }
        Map<String, String> song = now.get(0).song;
        return "{\"last_song_name\":" + quote(songName(song)) + ",\"last_song_download_link\":"
                + ("1".equals(song.get("download")) ? quote(songUrl(song)) : "null") + "}";
    }

    /** Songs aired recently, newest first, one page of limit; one station's or all stations'. */
    String playlistJson(int limit, int page, String stationId) {
        int offset = Math.max(page - 1, 0) * limit;
        List<Aired> all = new ArrayList<>();
        for (Map<String, String> station : stations) {
            if (stationId == null || station.get("id").equals(stationId)) {
                all.addAll(aired(station, offset + limit));
            }
        }
        all.sort((a, b) -> Long.compare(b.startMs, a.startMs));
        StringBuilder json = new StringBuilder("[");
        for (Aired aired : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) {
            json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(songName(aired.song)))
                    .append(",\"station_name\":").append(quote(aired.station.get("name"))).append('}');
        }
        return json.append(']').toString();
    }

    /** Songs whose artist or title holds q, ignoring case: [count, {artist, title, url}…]. */
    String searchJson(String q) {
        if (q == null || q.trim().isEmpty()) {
            return "{\"error\":\"empty query\",\"response\":[0]}";
        }
        String needle = q.trim().toLowerCase(Locale.ROOT);
        StringBuilder found = new StringBuilder();
        int count = 0;
        for (Map<String, String> song : songs.values()) {
            if (song.get("artist").toLowerCase(Locale.ROOT).contains(needle)
                    || song.get("title").toLowerCase(Locale.ROOT).contains(needle)) {
                found.append(",{\"artist\":").append(quote(song.get("artist"))).append(",\"title\":")
                        .append(quote(song.get("title"))).append(",\"url\":").append(quote(songUrl(song))).append('}');
                count++;
            }
        }
        return "{\"error\":null,\"response\":[" + count + found + "]}";
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void sendSong(HttpExchange exchange, String songId) throws IOException {
        int bytes = SONG_FILE_SECONDS * BYTES_PER_SECOND;
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 44 + bytes);
        OutputStream out = exchange.getResponseBody();
        out.write(wavHeader(bytes));
        out.write(tone(220 + 20 * Integer.parseInt(songId), 0, bytes));
    }

    /** A live stream: a WAV tone sent in real time after a burst, ending by itself. */
    private void sendStream(HttpExchange exchange, int stationId) throws IOException {
        int total = STREAM_MAX_SECONDS * BYTES_PER_SECOND;
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 44 + total);
        OutputStream out = exchange.getResponseBody();
        out.write(wavHeader(total));
        int chunk = BYTES_PER_SECOND / 4;
        for (int sent = 0; sent < total; sent += chunk) {
            out.write(tone(330 + 55 * stationId, sent, chunk));
            out.flush();
            if (sent >= STREAM_BURST_SECONDS * BYTES_PER_SECOND) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return header.array();
    }

    /** 16-bit samples of a sine at hz, from byte offset on. */
    static byte[] tone(int hz, int offset, int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            int n = offset / 2 + i;
            short sample = (short) (8000 * Math.sin(2 * Math.PI * hz * n / SAMPLE_RATE));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
