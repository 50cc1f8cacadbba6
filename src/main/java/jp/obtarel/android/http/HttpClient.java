/*
 * Sends HTTP requests described by HttpRequest, either in the background through an HttpTask that
 * reports to a ResponseHandler, or blocking through executeSync, which returns an HttpResponse.
 * HttpRequest builds the connection and returns it in a map, together with any body to write.
 * prepareConnection then adds this client's default headers, user agent and timeouts. Tasks
 * started while a Context is set are tracked per Context through weak references, and finished or
 * collected ones are removed on each execute. Base URL, timeouts and retry count are read when a
 * request runs, so they must be set before execute or executeSync is called.
 */
package jp.obtarel.android.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

    /**
     * Maps each Context to the tasks it started. Weak keys let a Context be collected, and
     * WeakReference values keep this map from holding tasks alive. It is written and pruned only
     * in execute.
     */
    private final Map<Context, List<WeakReference<HttpTask>>> activeTasks;

    /**
     * Passed to each HttpTask as its retry limit; setLowRetryCount lowers it to 2.
     */
    private int maxRetries = 5;
    private int maxConnections = 10;
    /**
     * Both timeouts are in milliseconds (30 000 to connect, 10 000 to read) and are applied to
     * every connection in prepareConnection.
     */
    private int connectTimeout = 30 * 1000;
    private int readTimeout = 10 * 1000;
    /**
     * When non-null, HttpRequest installs it on https connections only.
     */
    private SSLSocketFactory sslSocketFactory = null;

    private String userAgent = DEFAULT_USER_AGENT;
    /**
     * Prefixed verbatim to each request path, so it must carry the scheme and host. setBaseUrl
     * turns null into "" so that the concatenation never contains "null".
     */
    private String baseUrl = "";
    private Context context = null;
    /**
     * Applied after the request's own headers, so a same-named default such as Accept replaces the
     * request's value.
     */
    private Map<String, String> defaultHeaders = null;

    public HttpClient() {
        Map<String, String> headers = new HashMap<String,String>();
        headers.put("Accept", "application/json");
        headers.put("Accept-Charset", "utf-8");
        defaultHeaders = headers;
        activeTasks = new WeakHashMap<Context, List<WeakReference<HttpTask>>>();
        // On Froyo and earlier this turns keep-alive off for every HttpURLConnection in the
        // process, not just for this client.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final Context getContext() {
        return context;
    }

    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = (baseUrl == null) ? "" : baseUrl;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Static and process-wide: installs a CookieManager over the given store as the default
     * CookieHandler. The null policy means CookieManager's default, which accepts cookies only
     * from the original server.
     */
    public static void setCookieStore(CookieStore cookieStore) {
        CookieManager cookieManager = new CookieManager(cookieStore, null);
        CookieHandler.setDefault(cookieManager);
    }

    public final void setLowRetryCount() {
        this.maxRetries = 2;
    }

    public final void setShortConnectTimeout() {
        this.connectTimeout = 10 * 1000;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public final void setShortReadTimeout() {
        this.readTimeout = 10 * 1000;
    }

    /**
     * Static, so it is initialised before any constructor copies it into userAgent, even though it
     * is declared later.
     */
    private static final String DEFAULT_USER_AGENT = String.format("ralnevan-http-client/%s", "1.4.0");

    public void execute(HttpRequest request, ResponseHandler handler) {
        // A null map means HttpRequest could not build the connection. The "body" entry exists
        // only for POST or PUT with a non-empty body, so body is null otherwise.
        Map<String,Object> connectionValues = request.getURLConnection(baseUrl, sslSocketFactory);
        if(connectionValues != null){
            HttpURLConnection connection = prepareConnection(connectionValues);
            String body = (String) connectionValues.get("body");

            HttpTask task = new HttpTask(connection, handler, request, body, maxRetries, this);
            // The task is filed under the Context set at call time; with no Context it runs
            // untracked.
            if(context != null) {
                List<WeakReference<HttpTask>> tasks = activeTasks.get(context);
                if(tasks == null) {
                    tasks = new LinkedList<WeakReference<HttpTask>>();
                    activeTasks.put(context, tasks);
                }
                tasks.add(new WeakReference<HttpTask>(task));
            }
            // Pruning walks every Context's list and drops references whose task was collected or
            // has FINISHED. The new task is still PENDING, so it survives.
            for (Context context : activeTasks.keySet()) {
                List<WeakReference<HttpTask>> contextTasks = activeTasks.get(context);
                for(Iterator<WeakReference<HttpTask>> i = contextTasks.iterator(); i.hasNext(); ) {
                    WeakReference<HttpTask> item = i.next();
                    if(item.get() == null || item.get().getStatus() == AsyncTask.Status.FINISHED) {
                        i.remove();
                    }
                }
            }

            // execute() is used up to Gingerbread MR1 because executeOnExecutor only exists from
            // Honeycomb on. On later versions execute() runs tasks one at a time, so the thread
            // pool is used to let requests overlap.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.execute();
            }else{
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            // Reported synchronously on the calling thread; with a null handler the failure is
            // dropped.
            if(handler != null)
                handler.onFailure(new IllegalStateException("Could not create respone handler!"), null);
        }
    }

    /**
     * Blocking variant on the calling thread, with no retries. When getInputStream throws, the
     * error stream's body is used instead. Failures, including a connection that cannot be built,
     * are thrown as an IOException carrying only the original's text, and the connection is
     * always disconnected.
     */
    public final HttpResponse executeSync(HttpRequest request) throws IOException {
        HttpResponse resp = new HttpResponse();
        Map<String,Object> connectionValues = request.getURLConnection(baseUrl, sslSocketFactory);
        if (connectionValues == null) {
            throw new IOException("Could not create connection");
        }
        HttpURLConnection connection = prepareConnection(connectionValues);
        try{
            connection.connect();

            // The body is written only when the request gave one, as in HttpTask.
            String body = (String) connectionValues.get("body");
            if (body != null) {
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                out.write(body);
                out.flush();
                out.close();
                os.close();
            }

            resp.setStatusCode(connection.getResponseCode());
            resp.setHeaders(connection.getHeaderFields());
            // The status line is taken from header index 0 up to Gingerbread MR1 and from the null
            // header key afterwards.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                resp.setStatusLine(connection.getHeaderField(0));
            }else{
                resp.setStatusLine(connection.getHeaderField(null));

            }
            InputStream responseStream;
            try {
                responseStream = readStream(connection.getInputStream());
            } catch (IOException e) {
                responseStream = readStream(connection.getErrorStream());
            }
            // readStream returns null when the error stream is null, leaving the body null rather
            // than "".
            if (responseStream != null) {
                // "\\A" matches only at the start of input, so next() returns the whole stream as
                // one token. An empty stream makes hasNext false, giving "".
                java.util.Scanner s = new java.util.Scanner(responseStream).useDelimiter("\\A");
                resp.setBody((s.hasNext() ? s.next() : ""));
            }

        } catch (IOException ioe) {
            throw new IOException(ioe.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return resp;
    }


    /**
     * A fresh connection for the request, prepared as execute prepares one; HttpTask retries on it.
     */
    final HttpURLConnection openConnection(HttpRequest request) {
        return prepareConnection(request.getURLConnection(baseUrl, sslSocketFactory));
    }

    /**
     * Returns the map's connection with default headers, user agent and timeouts added, or null if
     * the map has none. openConnection passes the map unchecked, so a null map throws
     * NullPointerException here, which HttpTask's retry loop catches.
     */
    private HttpURLConnection prepareConnection(Map<String,Object> connectionValues){
        HttpURLConnection connection = (HttpURLConnection) connectionValues.get("connection");
        if (connection != null) {

            for (String key : defaultHeaders.keySet()) {
                connection.setRequestProperty(key, defaultHeaders.get(key));
            }
            // A User-Agent set among the request's headers is kept; the client's value only fills
            // the gap.
            if(connection.getRequestProperty("User-Agent") == null)
                connection.setRequestProperty("User-Agent", userAgent);

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
        }
        return connection;
    }

    /**
     * Copies the whole stream into memory one byte at a time and returns a replayable copy. A null
     * stream gives null, and the source is not closed here.
     */
    private static ByteArrayInputStream readStream(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int ch = in.read();
		while (ch != -1) {
			bo.write(ch);
			ch = in.read();
		}

		return new ByteArrayInputStream(bo.toByteArray());
	}
}
