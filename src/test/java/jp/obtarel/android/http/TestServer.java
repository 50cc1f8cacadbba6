/*
 * Wraps the JDK HttpServer on a free loopback port. Tests set status, reply, drops or hold, send a
 * request, and then read the fields that handle filled from it. await is the matching wait loop
 * for asynchronous clients.
 */
package jp.obtarel.android.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A server on 127.0.0.1 that keeps the last request it got and answers with the set reply.
 */
public final class TestServer {

    public volatile int status = 200;
    public volatile byte[] reply = "ok".getBytes();
    public volatile String method;
    public volatile String uri;
    public volatile String body;
    public volatile Headers headers;
    public volatile int requests;
    /** Replies to this many requests break off after part of a 500 body. */
    public volatile int drops;
    /** When set, replies wait (at most 5 s) until it is counted down. */
    public volatile CountDownLatch hold;

    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        uri = exchange.getRequestURI().toString();
        headers = exchange.getRequestHeaders();
        body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        requests++;
        if (drops > 0) {
            drops--;
            // Length 0 starts a chunked reply; throwing after writing part of it ends the exchange
            // without the closing chunk, so the client sees a broken reply.
            exchange.sendResponseHeaders(500, 0);
            exchange.getResponseBody().write(reply);
            exchange.getResponseBody().flush();
            throw new IOException("reply broken off");
        }
        try {
            if (hold != null) hold.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // -1 tells the JDK server there is no body, which is used when reply is empty; otherwise
        // the exact length is sent.
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /**
     * Runs the main looper, where AsyncTasks report, until done holds, for at most 10 s.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition met on the last pass still passes.
        assertTrue("timed out", done.call());
    }
}
