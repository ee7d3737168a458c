/*
 * Stand-in for every server the app talks to: app config, feeds, now-playing history, NPE,
 * images, the privacy page, the player web admin, the iTunes search API and the OpenWeatherMap 2.5
 * API. Runs reach it through the JVM's HTTP proxy settings, so the app's URLs stay as written.
 */
package com.brivalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves stubs/server/data/&lt;host&gt;/&lt;path&gt; (query ignored, unknown paths 404) and
 * computes iTunes search and weather answers from the request and the data files itunes.tsv and
 * places.tsv.
 */
public class StubServer implements HttpHandler
{
    private static final File DATA = new File("stubs/server/data");
    /**
     * Data files served instead of their own, by host and path: a test puts the variant it needs
     * (e.g. another app config at the app's fixed URL) and clears it afterwards.
     */
    public static final Map<String, String> REPLACED = new ConcurrentHashMap<>();
    private static int sPort;

    /**
     * Starts the server once per JVM on a free loopback port (daemon threads) and points
     * http.proxyHost and http.proxyPort at it.
     */
    public static synchronized int start() {
        if (sPort == 0) {
            try {
                final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", new StubServer());
                // The server's threads inherit the daemon flag of the thread that starts it.
                Thread starter = new Thread() {
                    @Override
                    public void run() {
                        server.start();
                    }
                };
                starter.setDaemon(true);
                starter.start();
                starter.join();
                sPort = server.getAddress().getPort();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sPort));
        }
        return sPort;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Stand-in server on 127.0.0.1:" + start());
        Thread.sleep(Long.MAX_VALUE);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = uri.getPath();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String param : uri.getRawQuery().split("&")) {
                String[] pair = param.split("=", 2);
                query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }

        String body = null;
        byte[] bytes = null;
        String type = "application/json; charset=utf-8";
        if (host.equals("itunes.apple.com") && path.equals("/search")) {
            body = search(query);
            type = "text/javascript; charset=utf-8";
        } else if (host.equals("api.openweathermap.org") && path.startsWith("/data/2.5/")) {
            body = weather(path.substring(10), query);
        } else {
            File file = new File(DATA, REPLACED.containsKey(host + path) ? REPLACED.get(host + path) : host + path);
            if (file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
                type = contentType(file.getName());
            }
        }
        if (body != null) {
            bytes = body.getBytes(StandardCharsets.UTF_8);
        }

        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "json":
                return "application/json; charset=utf-8";
            case "xml":
                return "application/xml; charset=utf-8";
            case "html":
                return "text/html; charset=utf-8";
            case "png":
                return "image/png";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Rows of a tab-separated data file, without the '#' header.
     */
    private static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /**
     * True when every word of the term appears in the text, ignoring case.
     */
    private static boolean matches(String term, String text) {
        for (String word : term.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * iTunes search for entity=musicArtist or entity=song from itunes.tsv (artist, title, album,
     * genre, artwork image name); a callback parameter wraps the answer as JSONP.
     */
    private static String search(Map<String, String> query) throws IOException {
        String term = query.containsKey("term") ? query.get("term") : "";
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
        boolean artists = "musicArtist".equals(query.get("entity"));
        List<String> results = new ArrayList<>();
        List<String> artistNames = new ArrayList<>();
        for (String[] song : rows("itunes.tsv")) {
            if (!artistNames.contains(song[0])) {
                artistNames.add(song[0]);
            } else if (artists) {
                continue;
            }
            if (results.size() < limit && matches(term, artists ? song[0] : song[0] + " " + song[1])) {
                if (artists) {
                    // artistId is the artist's order of first appearance in itunes.tsv, counting
                    // from 1, not an iTunes Store ID; song results number artists the same way.
                    results.add("{\"wrapperType\":\"artist\",\"artistType\":\"Artist\",\"artistName\":\"" + song[0]
                            + "\",\"artistId\":" + artistNames.size() + ",\"primaryGenreName\":\"" + song[3] + "\"}");
                } else {
                    results.add("{\"wrapperType\":\"track\",\"kind\":\"song\",\"artistId\":" + (artistNames.indexOf(song[0]) + 1)
                            + ",\"artistName\":\"" + song[0] + "\",\"collectionName\":\"" + song[2] + "\",\"trackName\":\"" + song[1]
                            + "\",\"artworkUrl100\":\"http://images.example/" + song[4] + ".png?size=100x100\",\"primaryGenreName\":\"" + song[3] + "\"}");
                }
            }
        }
        String json = "{\"resultCount\":" + results.size() + ",\"results\":[" + String.join(",", results) + "]}";
        return query.containsKey("callback") ? query.get("callback") + "(" + json + ");" : json;
    }

    /**
     * OpenWeatherMap 2.5 weather, forecast (3-hourly) and forecast/daily for the place of
     * places.tsv nearest to lat/lon. Each place has a mean temperature, a daily swing, humidity,
     * wind and a cycle of condition codes, one per local day; the sun rises at 6:00 and sets at
     * 18:00 local solar time.
     */
    private static String weather(String kind, Map<String, String> query) throws IOException {
        // Missing lat or lon count as 0 and no appid is checked, whereas OpenWeatherMap itself
        // answers 400 without coordinates and 401 without a valid key.
        double lat = Double.parseDouble(query.containsKey("lat") ? query.get("lat") : "0");
        double lon = Double.parseDouble(query.containsKey("lon") ? query.get("lon") : "0");
        String[] place = null;
        double best = Double.MAX_VALUE;
        for (String[] row : rows("places.tsv")) {
            double dLat = Double.parseDouble(row[2]) - lat;
            double dLon = (Double.parseDouble(row[3]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                place = row;
            }
        }
        long now = System.currentTimeMillis() / 1000;
        if (kind.equals("weather")) {
            long[] sun = sun(place, now);
            return "{\"coord\":{\"lon\":" + place[3] + ",\"lat\":" + place[2] + "}," + observation(place, now)
                    + ",\"sys\":{\"country\":\"" + place[1] + "\",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1]
                    + "},\"name\":\"" + place[0] + "\",\"cod\":200}";
        }
        boolean daily = kind.equals("forecast/daily");
        if (!daily && !kind.equals("forecast")) {
            return null;
        }
        int count = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt")) : daily ? 7 : 40;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < count; i++) {
            list.append(i > 0 ? ",{" : "{");
            if (daily) {
                long[] sun = sun(place, now + i * 86400L);
                long noon = (sun[0] + sun[1]) / 2;
                int code = condition(place, noon);
                list.append(String.format(Locale.ROOT,
                        "\"dt\":%d,\"sunrise\":%d,\"sunset\":%d,\"temp\":{\"day\":%.1f,\"min\":%.1f,\"max\":%.1f},\"humidity\":%s,"
                                + "\"weather\":[{\"id\":%d,\"icon\":\"%sd\"}],\"speed\":%s,\"deg\":%s,\"clouds\":%d",
                        noon, sun[0], sun[1], temperature(place, noon), temperature(place, sun[0] - 10800),
                        temperature(place, sun[0] + 32400), place[6], code, icon(code), place[7], place[8], clouds(code)));
            } else {
                list.append(observation(place, (now / 10800 + i + 1) * 10800));
            }
            list.append('}');
        }
        return "{\"cod\":\"200\",\"cnt\":" + count + ",\"list\":[" + list + "],\"city\":{\"name\":\"" + place[0]
                + "\",\"country\":\"" + place[1] + "\",\"coord\":{\"lat\":" + place[2] + ",\"lon\":" + place[3] + "}}}";
    }

    /**
     * Seconds since the epoch of the sunrise and the sunset of the local solar day holding time.
     */
    private static long[] sun(String[] place, long time) {
        long offset = Math.round(Double.parseDouble(place[3]) * 240);
        long midnight = Math.floorDiv(time + offset, 86400) * 86400 - offset;
        return new long[] {midnight + 6 * 3600, midnight + 18 * 3600};
    }

    /**
     * Temperature at the time: the mean of the day (which varies by up to 2 degrees from day to
     * day) plus a daily swing that peaks at 15:00 local solar time.
     */
    private static double temperature(String[] place, long time) {
        long local = time + Math.round(Double.parseDouble(place[3]) * 240);
        double mean = Double.parseDouble(place[4]) + Math.floorMod(Math.floorDiv(local, 86400), 5) - 2;
        return mean + Double.parseDouble(place[5]) / 2 * Math.cos(2 * Math.PI * (Math.floorMod(local, 86400) - 15 * 3600) / 86400);
    }

    private static int condition(String[] place, long time) {
        String[] codes = place[9].split(",");
        long day = Math.floorDiv(time + Math.round(Double.parseDouble(place[3]) * 240), 86400);
        return Integer.parseInt(codes[Math.floorMod(day, codes.length)]);
    }

    /**
     * The OpenWeatherMap icon of a condition code, without its day or night letter.
     */
    private static String icon(int code) {
        if (code < 300) {
            return "11";
        } else if (code < 500 || code >= 520 && code < 600) {
            return "09";
        } else if (code == 511 || code >= 600 && code < 700) {
            return "13";
        } else if (code < 600) {
            return "10";
        } else if (code < 800) {
            return "50";
        }
        return new String[] {"01", "02", "03", "04", "04"}[code - 800];
    }

    private static int clouds(int code) {
        return code >= 800 ? new int[] {0, 20, 40, 75, 90}[code - 800] : 90;
    }

    /**
     * The fields of one observation (current weather or a forecast entry), without braces.
     */
    private static String observation(String[] place, long time) {
        int code = condition(place, time);
        long[] sun = sun(place, time);
        String precipitation = code >= 600 && code < 700 ? ",\"snow\":{\"3h\":1.5}" : code < 600 ? ",\"rain\":{\"3h\":2.5}" : "";
        return String.format(Locale.ROOT,
                "\"dt\":%d,\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f,\"humidity\":%s},\"weather\":[{\"id\":%d,\"icon\":\"%s%s\"}],"
                        + "\"clouds\":{\"all\":%d},\"wind\":{\"speed\":%s,\"deg\":%s}%s",
                time, temperature(place, time), temperature(place, sun[0] - 10800), temperature(place, sun[0] + 32400), place[6], code, icon(code),
                time >= sun[0] && time < sun[1] ? "d" : "n", clouds(code), place[7], place[8], precipitation);
    }
}
