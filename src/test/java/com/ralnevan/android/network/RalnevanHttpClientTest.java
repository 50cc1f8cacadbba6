/*
 * Robolectric tests of RalnevanHttpClient against a local TestServer. They check credential
 * validation, User-Agent and Accept-Language, OAuth signing, the JSON-RPC envelope, and how
 * replies and failures map to Error codes. start resets Platform to a native setup with no region
 * and points a fresh client at the server before each test. assertSigned recomputes the signature
 * independently from what the server received, so it checks the signer's result rather than
 * trusting it.
 */
package com.ralnevan.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Session;
import com.ralnevan.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.ErrorMap;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.ResponseHandler;
import jp.obtarel.android.http.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalnevanHttpClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both token parts are set, so every signature must include oauth_token and be made with the
     * key secret&tokenSecret.
     */
    private final Credentials credentials = new Credentials("key", "secret", "token", "tokenSecret");
    private TestServer server;
    private RalnevanHttpClient client;

    @Before
    public void start() throws Exception {
        // Reset before each test because the settings are static and one test changes them.
        Platform.initialize(context, null, true);
        server = new TestServer();
        client = new RalnevanHttpClient(credentials, "App", "1.2", "2.0");
        client.setBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Records the handler callbacks; the fields are volatile because the callbacks may run on
     * another thread while the test thread polls finished.
     */
    static class Recorder extends JsonResponseHandler {
        volatile JSONObject object;
        volatile Error error;
        volatile boolean finished;

        @Override
        public void onUnexpectedObject(JSONObject jsonObject) {
            object = jsonObject;
        }

        @Override
        public void onError(Error e, JSONObject jsonObject) {
            error = e;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    private static String encode(String text) throws Exception {
        // The same encoding as OAuthSigner.percentEncode, rebuilt here so the check does not call
        // the code it checks.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Recomputes the header's HMAC-SHA1 signature from its own oauth params and the given ones.
     */
    private void assertSigned(String method, String url, String body, String... params) throws Exception {
        Map<String, String> oauth = new TreeMap<>();
        // Reads each name="value" pair of the header and URL-decodes its value back to plain text.
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(server.headers.getFirst("Authorization"));
        while (matcher.find()) {
            oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
        }
        assertTrue(server.headers.getFirst("Authorization").startsWith("OAuth "));
        assertEquals("key", oauth.get("oauth_consumer_key"));
        assertEquals("token", oauth.get("oauth_token"));
        assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
        assertEquals("1.0", oauth.get("oauth_version"));
        // The signature is removed because it is not part of the base string it signs.
        String signature = oauth.remove("oauth_signature");
        if (body != null) {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(body.getBytes("UTF-8"));
            assertEquals(Base64.encodeToString(hash, Base64.NO_WRAP), oauth.get("oauth_body_hash"));
        }
        // A TreeSet sorts the encoded name=value strings. The given params arrive as alternating
        // names and values and are added in the same form.
        TreeSet<String> pairs = new TreeSet<>();
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            pairs.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
        }
        for (int i = 0; i < params.length; i += 2) {
            pairs.add(encode(params[i]) + "=" + encode(params[i + 1]));
        }
        String base = method + "&" + encode(url) + "&" + encode(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key follows from the test credentials: consumer secret and token secret joined by &,
        // neither of which needs encoding.
        mac.init(new SecretKeySpec("secret&tokenSecret".getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), signature);
        // The client also sends the device's default language as Accept-Language.
        assertEquals(Locale.getDefault().getLanguage(), server.headers.getFirst("Accept-Language"));
    }

    private void get(HttpRequest request) throws Exception {
        // An array, so the anonymous handler can set it; the test waits until onFinish has run.
        final boolean[] finished = {false};
        client.execute(request, new ResponseHandler() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        TestServer.await(() -> finished[0]);
    }

    @Test
    public void incompleteCredentialsAreRefused() {
        // An empty key, an empty secret and null credentials must each make the constructor throw.
        for (Credentials incomplete : new Credentials[] {
                new Credentials("", "secret", null, null), new Credentials("key", "", null, null), null }) {
            try {
                new RalnevanHttpClient(incomplete, "App", "1.2", "2.0");
                fail("accepted incomplete credentials");
            } catch (InvalidCredentialsConfigurationException expected) {
            }
        }
    }

    @Test
    public void everyRequestIsSignedWithTheUserAgentOfItsPlatform() throws Exception {
        HttpRequest request = new HttpRequest();
        request.setPath("/api");
        // Added out of order, so the signature check passes only if the signer sorts them.
        request.addQueryParam("b", "x y");
        request.addQueryParam("a", "1");
        get(request);
        // Built from the constructor's app name, app version and third argument, followed by
        // Platform's SDK name and version.
        assertEquals("App/1.2 Ralnevan/2.0 ralnevan-android/1.4.11", server.headers.getFirst("User-Agent"));
        assertSigned("GET", server.url() + "/api", null, "b", "x y", "a", "1");

        // Switching to non-native with a region, plus a requestor id and a carrier name, changes
        // both the User-Agent and the signed params.
        Platform.initialize(context, Platform.Region.PRIMARY, false);
        Session.getInstance().setRequestorId("player 1");
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier & Co");
        // A new client is built after the platform change, and it has to be pointed at the server
        // again.
        client = new RalnevanHttpClient(credentials, "App", "1.2", "2.0");
        client.setBaseUrl(server.url());
        get(new HttpRequest());
        assertEquals("unitysdk-android/1.4.11", server.headers.getFirst("User-Agent"));
        // The two extra params are signed as well. The carrier is expected in form-encoded form,
        // so the signer encodes that text a second time.
        assertSigned("GET", server.url(), null,
                "xoauth_requestor_id", "player 1", "xoauth_mobile_carrier", "Carrier+%26+Co");
    }

    private Recorder rpc(Recorder recorder) throws Exception {
        // Every call asks for user.get with id 5 and waits for onFinish, so the recorder is
        // complete when it is returned.
        client.sendJsonRpc("user.get", new JSONObject().put("id", 5), recorder);
        TestServer.await(() -> recorder.finished);
        return recorder;
    }

    @Test
    public void sendJsonRpcPostsAnEnvelopeAndReportsTheReply() throws Exception {
        server.reply = "{\"jsonrpc\":\"2.0\",\"result\":{\"name\":\"n\"}}".getBytes();
        Recorder result = rpc(new Recorder());
        // The result member of the reply reaches onUnexpectedObject, and no error is reported.
        assertEquals("n", result.object.getString("name"));
        assertNull(result.error);
        assertEquals("POST", server.method);
        JSONObject envelope = new JSONObject(server.body);
        assertEquals("2.0", envelope.getString("jsonrpc"));
        assertEquals("user.get", envelope.getString("method"));
        assertEquals(5, envelope.getJSONObject("params").getInt("id"));
        // Only the presence of an envelope id is checked, not its value.
        assertTrue(envelope.has("id"));
        assertTrue(server.headers.getFirst("Content-type").startsWith("application/json"));
        // Signed with a body hash over the exact posted body and no other params.
        assertSigned("POST", server.url(), server.body);

        server.reply = "{\"error\":{\"code\":-32603,\"message\":\"internal\"}}".getBytes();
        Recorder internal = rpc(new Recorder());
        // JSON-RPC error codes map to HTTP-style codes: -32603 becomes 500 and -32601 becomes 400,
        // and the error message becomes the description.
        assertEquals(500, internal.error.getCode());
        assertEquals("internal", internal.error.getDescription());
        server.reply = "{\"error\":{\"code\":-32601,\"message\":\"no method\"}}".getBytes();
        assertEquals(400, rpc(new Recorder()).error.getCode());

        // An HTTP 500 status gives SERVER_ERROR whatever the body says.
        server.status = 500;
        server.reply = "{\"message\":\"down\"}".getBytes();
        assertEquals(ErrorMap.SERVER_ERROR, rpc(new Recorder()).error.getCode());

        // With a Context set and no active network, the error arrives before the call returns, and
        // the server's request count stays the same.
        client.setContext(context);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int requests = server.requests;
        Recorder offline = new Recorder();
        client.sendJsonRpc("user.get", new JSONObject(), offline);
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE, offline.error.getCode());
        assertEquals(requests, server.requests);
    }

    @Test
    public void responseHandlerReadsErrorShapes() {
        // Six reply shapes, matched by index to codes: success false with error 7, a bare error 8,
        // a capitalized Error object whose string Code 9 is parsed, success false with no code
        // giving 0, a JSON array giving INVALID_DATA, and unparseable text giving SERVER_ERROR.
        String[] replies = { "{\"success\":false,\"error\":7,\"error_msg\":\"m\"}", "{\"error\":8,\"error_msg\":\"m\"}",
                "{\"Error\":{\"Code\":\"9\",\"Message\":\"m\"}}", "{\"success\":false}", "[1,2]", "{bad" };
        int[] codes = { 7, 8, 9, 0, ErrorMap.INVALID_DATA, ErrorMap.SERVER_ERROR };
        for (int i = 0; i < replies.length; i++) {
            Recorder recorder = new Recorder();
            // onSuccess is called directly on the raw text, with no server involved.
            recorder.onSuccess(replies[i]);
            assertEquals(replies[i], codes[i], recorder.error.getCode());
        }
    }
}
