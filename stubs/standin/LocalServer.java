// Stand-in for the controller SDK's servers (push, images, APKs, key map; see ServerUrls): serves
// each request path from files under a root folder on 127.0.0.1:8080.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The URL path maps to the file root/path (query and body ignored, any method); a missing file
 * gives 404. "Range: bytes=a-b" gives 206 with that block (b past the end is cut to the end).
 */
public final class LocalServer {
    private static HttpServer server;
    private static ExecutorService executor;

    public static synchronized void start(final File root) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, root);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        InputStream body = exchange.getRequestBody();
        byte[] skip = new byte[4096];
        while (body.read(skip) >= 0) {
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", 2);
            start = Long.parseLong(parts[0].trim());
            if (parts.length > 1 && parts[1].trim().length() > 0) {
                end = Math.min(Long.parseLong(parts[1].trim()), length - 1);
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(code, count > 0 ? count : -1);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[10240];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
            out.close();
        } finally {
            in.close();
        }
    }
}
