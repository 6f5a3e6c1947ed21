/*
 * Test fixture that starts an in-process HTTP server whose handlers all send the same 3000-byte
 * body in two halves. For the slow path, the handler signals `requested` between the halves and
 * then blocks on `release`, so a test can observe a partly finished download.
 */
package com.solnorel.setan.impor1.id;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server on 127.0.0.1 on a free port. /song.mp3 serves BODY as audio/mpeg,
 * /page.html serves it as text/html, /slow.mp3 serves half of it, waits for release, then the
 * rest; any other path is 404.
 */
final class TestHttp implements AutoCloseable {

    static final byte[] BODY = new byte[3000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            // The cast wraps each index into a byte, so index 300 is stored as 44.
            BODY[i] = (byte)i;
        }
    }

    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * This is written on a server thread and read by the test thread, hence volatile.
     */
    volatile String accept;
    private final HttpServer server;

    TestHttp() throws IOException {
        // Port 0 makes the system pick a free port, which `url` reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg");
        serve("/slow.mp3", "audio/mpeg");
        serve("/page.html", "text/html; charset=utf-8");
        server.start();
    }

    private void serve(final String path, final String type) {
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With 3000 bytes, bytes 0 to 1499 go out first and bytes 1500 to 2999 follow.
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                if (path.startsWith("/slow")) {
                    requested.countDown();
                    StartedServices.await(release);
                }
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            }
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Release is counted down before the stop, so a handler blocked on `/slow.mp3` can finish
        // its write.
        release.countDown();
        server.stop(0);
    }

}
