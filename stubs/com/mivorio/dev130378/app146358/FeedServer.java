// Stand-in for the news feeds' web server, which can't be reached from here: a small HTTP server on this
// machine. For a feed key K it serves /K.rss (RSS 2.0 built from its own item list for K, newest first;
// a new feed starts with three items, and addItem adds more between fetches) and /K/N.html (item N's page).
package com.mivorio.dev130378.app146358;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class FeedServer
{
    /** The port the feed URLs name (http://localhost:18131/K.rss). */
    public static final int PORT = 18131;

    private static final class Item
    {
        final String title;
        final long published;

        Item(String title, long published)
        {
            this.title = title;
            this.published = published;
        }
    }

    private final HttpServer server;
    private final Map<String, List<Item>> feeds = new ConcurrentHashMap<>();
    private long lastPublished;

    private FeedServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FeedServer start(int port) throws IOException
    {
        return new FeedServer(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Adds an item to feed K, published now (a second after the last one at the earliest). */
    public synchronized void addItem(String key, String title)
    {
        lastPublished = Math.max(System.currentTimeMillis(), lastPublished + 1000);
        feed(key).add(new Item(title, lastPublished));
    }

    private synchronized List<Item> feed(String key)
    {
        List<Item> items = feeds.get(key);
        if (items == null) {
            // A new feed's items were published an hour apart, the last an hour ago.
            items = new ArrayList<>();
            feeds.put(key, items);
            for (int i = 1; i <= 3; i++)
                items.add(new Item(key + " item " + i, System.currentTimeMillis() - (4 - i) * 3600000L));
        }
        return items;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private synchronized String rss(String key)
    {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>" + key + "</title>"
                + "<link>http://localhost:" + getPort() + "/</link><description>Feed " + key + "</description>\n");
        List<Item> items = feed(key);
        for (int n = items.size(); n >= 1; n--) {
            Item item = items.get(n - 1);
            xml.append("<item><title>").append(escape(item.title)).append("</title><link>").append(link(key, n))
                    .append("</link><description>").append(escape("<p>Summary of " + escape(item.title) + "</p>"))
                    .append("</description><content:encoded>").append(escape("<p>Full text of " + escape(item.title) + "</p>"))
                    .append("</content:encoded><pubDate>").append(rfc822.format(new Date(item.published)))
                    .append("</pubDate><enclosure url=\"http://localhost:").append(StationServer.PORT).append("/").append(key)
                    .append("/item").append(n).append(".mp3\" type=\"audio/mpeg\" length=\"0\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private String link(String key, int n)
    {
        return "http://localhost:" + getPort() + "/" + key + "/" + n + ".html";
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = null;
        String type = "text/html";
        if (parts.length == 1 && parts[0].endsWith(".rss")) {
            body = rss(parts[0].substring(0, parts[0].length() - 4)).getBytes(StandardCharsets.UTF_8);
            type = "application/rss+xml";
        } else if (parts.length == 2 && parts[1].matches("\\d+\\.html")) {
            List<Item> items = feed(parts[0]);
            int n = Integer.parseInt(parts[1].replace(".html", ""));
            if (n >= 1 && n <= items.size())
                body = ("<html><body><h1>" + escape(items.get(n - 1).title) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        int code = 200;
        if (body == null) {
            code = 404;
            type = "text/plain";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
