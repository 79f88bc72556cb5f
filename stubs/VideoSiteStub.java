/*
 * Stand-in for the video site that youtube-type tracks link to, which can't be had here.
 * Serves, from a folder of audio files, a watch page per file (/watch?v=NAME) whose og:audio meta
 * tag names that file, and the file itself (/media/NAME); an unknown name answers 404.
 *
 * Run from source: java stubs/VideoSiteStub.java FOLDER [PORT]   (listens on 127.0.0.1, default 8080)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VideoSiteStub {
    public static void main(String[] args) throws IOException {
        final Path folder = Paths.get(args[0]);
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/watch", exchange -> {
            final String query = exchange.getRequestURI().getQuery();
            final String name = query != null && query.startsWith("v=") ? query.substring(2) : "";
            if (!isAudioFile(folder, name)) {
                answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final String page = "<!DOCTYPE html><html><head><title>" + name + "</title>"
                    + "<meta property=\"og:audio\" content=\"/media/" + name + "\"></head>"
                    + "<body>" + name + "</body></html>";
            answer(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/media/", exchange -> {
            final String name = exchange.getRequestURI().getPath().substring("/media/".length());
            if (!isAudioFile(folder, name)) {
                answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            final String type = Files.probeContentType(folder.resolve(name));
            answer(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(folder.resolve(name)));
        });
        server.start();
        System.out.println("Video site stand-in on http://127.0.0.1:" + port + "/watch?v=NAME, serving " + folder.toAbsolutePath());
    }

    /** A plain file name (no path) of a file in the folder. */
    private static boolean isAudioFile(Path folder, String name) {
        return name.length() > 0 && !name.contains("/") && !name.contains("\\") && !name.startsWith(".")
                && Files.isRegularFile(folder.resolve(name));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
