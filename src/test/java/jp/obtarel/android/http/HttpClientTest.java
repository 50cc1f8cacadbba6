/*
 * Tests HttpClient against a local TestServer whose URL is the client's base URL; each test sets
 * the server's reply fields before sending. The run helper calls execute with a Recorder, which
 * keeps what the ResponseHandler callbacks got, and waits until onFinish has run. The asserts then
 * check both the callbacks and what the server recorded.
 */
package jp.obtarel.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;

import jp.obtarel.android.http.util.FormEntity;
import jp.obtarel.android.http.util.HttpResponseException;
import jp.obtarel.android.http.util.NameValuePair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private final TestServer server;
    private final HttpClient client = new HttpClient();

    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh server on
     * a new port.
     */
    public HttpClientTest() throws Exception {
        server = new TestServer();
        client.setBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static class Recorder extends ResponseHandler {
        volatile String success;
        volatile Throwable failure;
        volatile String errorResponse;
        volatile boolean finished;

        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFailure(Throwable e, String response) {
            failure = e;
            errorResponse = response;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    /**
     * Waits on finished rather than success, so failed requests end the wait too; if onFinish
     * never comes, await fails the test after 10 s.
     */
    private Recorder run(HttpRequest request) throws Exception {
        Recorder recorder = new Recorder();
        client.execute(request, recorder);
        TestServer.await(() -> recorder.finished);
        return recorder;
    }

    @Test
    public void executeSendsTheRequestAndReportsItsOutcome() throws Exception {
        HttpRequest request = new HttpRequest();
        request.setPath("/items");
        request.addQueryParam("q", "a b&c");
        request.addQueryParam("q", "2");
        request.setHeader("X-Test", "yes");
        client.setUserAgent("Agent/1");
        server.reply = "hello".getBytes();

        Recorder ok = run(request);
        assertEquals("hello", ok.success);
        assertNull(ok.failure);
        assertEquals("GET", server.method);
        // Traced from the two addQueryParam calls: the space becomes +, & becomes %26, and the
        // repeated key q is sent twice in the order added.
        assertEquals("/items?q=a+b%26c&q=2", server.uri);
        assertEquals("yes", server.headers.getFirst("X-Test"));
        assertEquals("Agent/1", server.headers.getFirst("User-Agent"));
        // Accept was never set on the request, so this checks a header the client adds itself.
        assertEquals("application/json", server.headers.getFirst("Accept"));

        // A 404 goes to onFailure, not onSuccess, with an HttpResponseException carrying the
        // status and the reply body passed as the response.
        server.status = 404;
        server.reply = "missing".getBytes();
        Recorder notFound = run(request);
        assertNull(notFound.success);
        assertEquals(404, ((HttpResponseException) notFound.failure).getStatusCode());
        assertEquals("missing", notFound.errorResponse);

        server.stop();
        Recorder refused = run(request);
        assertTrue(refused.failure instanceof ConnectException);
    }

    @Test
    public void unwritableBodyIsRetriedThenFailsWithConnectException() throws Exception {
        server.stop();
        client.setLowRetryCount();
        HttpRequest request = new HttpRequest();
        request.setMethod(HttpRequest.POST);
        request.setBody("data");

        // With no server and a low retry count, the POST fails with a ConnectException whose cause
        // is another ConnectException.
        Recorder refused = run(request);
        assertTrue(refused.failure instanceof ConnectException);
        assertTrue(refused.failure.getCause() instanceof ConnectException);

        TestServer flaky = new TestServer();
        try {
            client.setBaseUrl(flaky.url());
            // The first reply breaks off after part of a 500 body; the client retries and the
            // second request gets the default ok, so the server counts 2.
            flaky.drops = 1;
            assertEquals("ok", run(request).success);
            assertEquals(2, flaky.requests);
        } finally {
            flaky.stop();
        }

        // shouldRetry is true up to and including the count given to the constructor, 2 here, and
        // false at 3; a null exception is accepted.
        RetryHandler retryHandler = new RetryHandler(2);
        assertTrue(retryHandler.shouldRetry(null, 2, request));
        assertTrue(!retryHandler.shouldRetry(null, 3, request));
    }

    @Test
    public void executeSyncReturnsStatusHeadersAndBody() throws Exception {
        HttpRequest get = new HttpRequest();
        get.setPath("/sync");
        server.reply = "got".getBytes();
        // executeSync returns the response instead of calling a handler; the header key is
        // Content-length as the JDK server spells it, and 3 is the length of got.
        HttpResponse response = client.executeSync(get);
        assertEquals("GET", server.method);
        assertEquals(200, (int) response.getStatusCode());
        assertEquals("HTTP/1.1 200 OK", response.getStatusLine());
        assertEquals("3", response.getHeaders().get("Content-length").get(0));
        assertEquals("got", response.getBody());

        HttpRequest post = new HttpRequest();
        post.setMethod(HttpRequest.POST);
        post.setBody("{\"a\":1}");
        server.status = 500;
        server.reply = "broken".getBytes();
        // Unlike execute, a 500 comes back here as an ordinary response with its body.
        response = client.executeSync(post);
        assertEquals("{\"a\":1}", server.body);
        assertEquals(500, (int) response.getStatusCode());
        assertEquals("broken", response.getBody());

        try {
            new HttpClient().executeSync(get);
            throw new AssertionError("a request without a host was sent");
        } catch (IOException expected) {
        }
    }

    @Test
    public void formEntityBodyIsSentUrlEncoded() throws Exception {
        HttpRequest request = new HttpRequest();
        request.setMethod(HttpRequest.POST);
        request.setBody(new FormEntity(Arrays.asList(new NameValuePair("a", "x y"), new NameValuePair("b", "1")), "UTF-8"));
        run(request);
        // FormEntity URL-encodes the pairs, the space in x y becoming +, and joins them with &.
        assertEquals("a=x+y&b=1", server.body);

        try {
            // An unknown charset name makes building or setting the body throw a RuntimeException
            // with this exact message.
            request.setBody(new FormEntity(Arrays.asList(new NameValuePair("a", "x")), "no-such-encoding"));
            throw new AssertionError("an unknown encoding was accepted");
        } catch (RuntimeException expected) {
            assertEquals("Used an unsupported enconding type in FormEntity", expected.getMessage());
        }
    }
}
