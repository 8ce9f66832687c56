// Stand-in for the outside servers: media origin (GET of a file in FOLDER, with Range), stats
// collector (POST: each body printed) and probe (GET /probe).
// Run: java stubs/StubServer.java PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
    public final HttpServer server;
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final AtomicInteger mediaRequests = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    public StubServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange, File folder) throws IOException {
        try (exchange) {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                System.out.println(body);
                reports.add(body);
                exchange.sendResponseHeaders(200, -1);
            } else if (file.getName().equals("probe")) {
                byte[] body = String.format("{\"ClientIP\":\"%s\",\"LocalDnsIP\":\"%s\"}",
                        exchange.getRemoteAddress().getAddress().getHostAddress(), localDnsIp())
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (file.isFile()) {
                serveFile(exchange, file);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        mediaRequests.incrementAndGet();
        String range = exchange.getRequestHeaders().getFirst("Range");
        long length = file.length();
        // This stub reads only the first offset of a Range header and ignores any end offset, so
        // the body always runs to the end of the file, as with "bytes=0-99" on a 500-byte file
        // giving bytes 0-499; an HTTP server that follows the range standard would send just the
        // requested span.
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("Content-Type",
                type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Content-Range", from < length
                ? "bytes " + from + "-" + (length - 1) + "/" + length : "bytes */" + length);
        if (from >= length && range != null) {
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length - from);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            in.skip(from);
            in.transferTo(exchange.getResponseBody());
        }
    }

    public static String localDnsIp() throws IOException {
        return Files.readAllLines(Paths.get("/etc/resolv.conf")).stream()
                .filter(line -> line.startsWith("nameserver")).findFirst()
                .map(line -> line.substring(10).trim()).orElse(null);
    }
}
