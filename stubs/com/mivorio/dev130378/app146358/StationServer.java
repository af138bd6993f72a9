// Stand-in for the radio stations' servers, which can't be reached from here: a small HTTP server on
// this machine. For a station key K it serves /K.pls and /K.m3u (playlist files naming the stream),
// /K/ (an endless MP3 stream of silent frames), /K/7.html (a SHOUTcast v1 style status line computed
// from its own state: open stream connections, peak, capacity, unique clients, bitrate, song) and
// /K/<name>.mp3 (a short MP3 file with ID3v2.3 title, artist, album and year tags built from its name).
package com.mivorio.dev130378.app146358;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StationServer
{
    /** The port the station resources name (http://localhost:18130/...). */
    public static final int PORT = 18130;
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 100;

    private static final class Station
    {
        boolean online = true;
        String song;
        int listeners;
        int peak;
        final Set<String> clients = new HashSet<>();
    }

    private final HttpServer server;
    private final Map<String, Station> stations = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    private StationServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static StationServer start(int port) throws IOException
    {
        return new StationServer(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        running = false;
        server.stop(0);
    }

    public void setOnline(String key, boolean online)
    {
        station(key).online = online;
    }

    public void setSong(String key, String song)
    {
        station(key).song = song;
    }

    private Station station(String key)
    {
        Station station = stations.get(key);
        if (station == null) {
            stations.putIfAbsent(key, new Station());
            station = stations.get(key);
        }
        return station;
    }

    private String streamUrl(String key)
    {
        return "http://localhost:" + getPort() + "/" + key + "/";
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        final String[] parts = path.substring(1).split("/", -1);
        final String key = parts[0].replaceFirst("\\.(pls|m3u)$", "");
        final Station station = station(key);
        try {
            if (parts.length == 1 && path.endsWith(".pls")) {
                send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(key)
                        + "\nTitle1=" + key + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 1 && path.endsWith(".m3u")) {
                send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + key + "\n" + streamUrl(key) + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && "7.html".equals(parts[1])) {
                final String line;
                synchronized (station) {
                    final String song = station.song != null ? station.song : key + " live";
                    line = station.listeners + "," + (station.online ? 1 : 0) + "," + station.peak + "," + MAX_LISTENERS + ","
                            + station.clients.size() + "," + BITRATE + "," + song;
                }
                send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 2 && parts[1].endsWith(".mp3")) {
                final String name = parts[1].substring(0, parts[1].length() - 4);
                send(exchange, 200, "audio/mpeg", taggedMp3(name, key, key + " album", "2019"));
            } else if (parts.length == 2 && parts[1].isEmpty() && station.online) {
                stream(exchange, key, station);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange, String key, Station station) throws IOException
    {
        synchronized (station) {
            station.listeners++;
            station.peak = Math.max(station.peak, station.listeners);
            station.clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", key);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            final byte[] frames = silentFrames(10);
            // The stream carries no ICY metadata: the Icy-MetaData request header is ignored and
            // no icy-metaint header is sent. A SHOUTcast server asked for metadata sends
            // icy-metaint and inserts the current song title into the audio at that interval. Here
            // the song can only be read from the 7.html status line.
            while (running && station.online) {
                out.write(frames);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (station) {
                station.listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz, holding silence. */
    private static byte[] silentFrames(int count)
    {
        final byte[] frames = new byte[417 * count];
        for (int i = 0; i < count; i++) {
            frames[417 * i] = (byte) 0xFF;
            frames[417 * i + 1] = (byte) 0xFB;
            frames[417 * i + 2] = (byte) 0x90;
            frames[417 * i + 3] = (byte) 0x64;
        }
        return frames;
    }

    /** An ID3v2.3 tag with TIT2, TPE1, TALB and TYER text frames, then a few silent frames. */
    static byte[] taggedMp3(String title, String artist, String album, String year)
    {
        final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        final String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", year}};
        for (String[] tag : tags) {
            final byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            final int size = text.length + 1;
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            frames.write(new byte[]{(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        final int size = frames.size();
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0,
                (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)}, 0, 10);
        file.write(frames.toByteArray(), 0, size);
        final byte[] audio = silentFrames(20);
        file.write(audio, 0, audio.length);
        return file.toByteArray();
    }
}
