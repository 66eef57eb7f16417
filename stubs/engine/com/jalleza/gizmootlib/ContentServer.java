/*
 * Stand-in for the maker's content servers, which serve the engine its media lists, feed,
 * playlists, artwork, ads and version file and cannot be had. A plain HTTP server on this
 * machine's loopback that serves the files of a folder (stubs/content, or the content.dir
 * property) on the port that gizmoot.properties names (8765, or the content.port property).
 * A file can be replaced while the server runs, as a new version of it would be published, or
 * held back for a while, as a slow server would answer it.
 */
package com.jalleza.gizmootlib;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ContentServer
{
    private static HttpServer server = null;
    private static final Map<String, byte[]> published = new ConcurrentHashMap<>();
    private static final Set<String> withdrawn = ConcurrentHashMap.newKeySet();
    private static final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    private ContentServer()
    {
    }

    // Starts the server once; later calls do nothing
    public static synchronized void start() throws IOException
    {
        if (server != null) return;
        Path dir = Paths.get(System.getProperty("content.dir", "stubs/content")).toAbsolutePath().normalize();
        int port = Integer.getInteger("content.port", 8765);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            CountDownLatch hold = held.get(name);
            try
            {
                if (hold != null) hold.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            byte[] body = published.get(name);
            Path file = dir.resolve(name.substring(1)).normalize();
            if (body == null && !withdrawn.contains(name) && file.startsWith(dir) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
            if (body == null)
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.getResponseHeaders().set("Content-Type", type(name));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody())
                {
                    os.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    // Serves body under path (e.g. "/version.txt") instead of the folder's file
    public static void publish(String path, byte[] body)
    {
        published.put(path, body);
    }

    // Stops serving path, as a file taken off the server
    public static void withdraw(String path)
    {
        withdrawn.add(path);
    }

    // Answers for path only once released, as a slow server would
    public static void hold(String path)
    {
        held.put(path, new CountDownLatch(1));
    }

    public static void release(String path)
    {
        CountDownLatch hold = held.remove(path);
        if (hold != null) hold.countDown();
    }

    // Goes back to serving the folder's files
    public static void unpublishAll()
    {
        held.keySet().forEach(ContentServer::release);
        published.clear();
        withdrawn.clear();
    }

    private static String type(String name)
    {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        return "text/plain; charset=utf-8";
    }
}
