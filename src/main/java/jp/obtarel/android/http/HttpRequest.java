/*
 * Describes one HTTP call (method, path, query parameters, headers, body and redirect policy) and
 * turns it into an unconnected HttpURLConnection through getURLConnection. HttpClient passes its
 * base URL and gets back a map. The "connection" key holds the configured connection, and the
 * "body" key, present only for POST or PUT with a non-empty body, holds the text to write.
 * Failures while building the URI or opening the connection are printed and yield a null map.
 */
package jp.obtarel.android.http;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.obtarel.android.http.util.FormEntity;
import jp.obtarel.android.http.util.KeyValuePair;

public class HttpRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String GET = "GET";
    public static final String PUT = "PUT";
    public static final String POST = "POST";
    public static final String DELETE = "DELETE";

    /**
     * Stays null until set, and is sent only for POST or PUT.
     */
    private String requestBody;
    private String requestPath;
    private String requestMethod;

    /**
     * A list, so duplicate keys are kept and encoded in insertion order.
     */
    private ArrayList<KeyValuePair<String,String>> queryParams;
    /**
     * ConcurrentHashMap rejects null keys and values, so setHeader with either null throws
     * NullPointerException.
     */
    private ConcurrentHashMap<String, String> requestHeaders;

    private boolean instanceFollowRedirects;

    public HttpRequest() {
        super();
        queryParams = new ArrayList<KeyValuePair<String, String>>();
        requestHeaders = new ConcurrentHashMap<String,String>();
        requestPath = "";
        instanceFollowRedirects = true;
    }

    public void setBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getBody() {
        return requestBody;
    }

    /**
     * Replaces the body with the entity's encoded content and turns an encoding failure into an
     * unchecked RuntimeException.
     */
    public void setBody(FormEntity entity) {

        try {
            requestBody = entity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("Used an unsupported enconding type in FormEntity");
        }
    }

    public void setPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getPath() {
        return requestPath;
    }

    public void addQueryParam(String key, String value) {
        this.queryParams.add(new KeyValuePair<String, String>(key,value));
    }

    /**
     * Returns the live list, so changes made through it alter this request.
     */
    public ArrayList<KeyValuePair<String,String>> getQueryParams() {
        return this.queryParams;
    }

    public void clearQueryParams() {
        this.queryParams.clear();
    }

    public void setHeader(String key, String value) {
       this.requestHeaders.put(key, value);
    }

    public ConcurrentHashMap<String,String> getHeaders() {
        return this.requestHeaders;
    }

    public void removeHeader(String key) {
        this.requestHeaders.remove(key);
    }

    public void clearHeaders() {
        this.requestHeaders.clear();
    }

    public void setMethod(String method) {
        this.requestMethod = method;
    }

    public String getMethod() {
        return (requestMethod == null) ? GET : requestMethod;
    }

    /**
     * The URL is host + path + optional query, and it must be absolute or toURL fails and null is
     * returned. Example: path "/items" with params ("q","a b") and ("n","1") appends
     * "/items?q=a+b&n=1" to the host.
     */
    public Map<String,Object> getURLConnection(String host, SSLSocketFactory sslSocketFactory) {
		Map<String, Object> requestValues = null;
		StringBuffer urlString = new StringBuffer(host);
		urlString.append(this.requestPath);

		// "?" is added only when there is at least one parameter, which keeps buildQueryString off
		// an empty list.
		if (this.queryParams != null && this.queryParams.size() != 0){
			urlString.append("?");
			try {
				urlString.append(buildQueryString());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Unsupported encoding used while encoding");
			}
		}

		try {
			HttpURLConnection connection;
			URI uri = new URI(urlString.toString());
			// The custom socket factory is installed only for https, with the scheme compared
			// case-insensitively; otherwise the platform default applies.
			if (sslSocketFactory != null && uri.getScheme().equalsIgnoreCase("https")) {
				connection = (HttpsURLConnection) uri.toURL().openConnection();
				((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
			} else {
				connection = (HttpURLConnection)uri.toURL().openConnection();
			}

			connection.setInstanceFollowRedirects(instanceFollowRedirects);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			// getMethod maps an unset method to GET.
			connection.setRequestMethod(this.getMethod());

			// These are set before HttpClient adds its defaults, which replace any header of the
			// same name.
			if (requestHeaders != null) {
				for (String name : requestHeaders.keySet()) {
					connection.setRequestProperty(name, requestHeaders.get(name));
				}
			}

			requestValues = new HashMap<String, Object>();
			requestValues.put("connection", connection);

			// This compares the raw field, so an unset method takes the else branch. A POST with
			// an empty body gets no "body" entry and no output, which makes HttpTask take its
			// single-read path.
			if(POST.equals(requestMethod) || PUT.equals(requestMethod)) {
				if (requestBody != null && requestBody.length() != 0) {
					connection.setDoOutput(true);
					requestValues.put("body", requestBody);
				}
			} else {
				connection.setDoOutput(false);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return requestValues;
	}

    /**
     * URLEncoder form-encodes each key and value, turning a space into "+". The trailing "&" is
     * then removed; an empty list would make deleteCharAt throw, which the caller's size check
     * prevents.
     */
    private String buildQueryString() throws UnsupportedEncodingException {
        StringBuilder queryBuilder = new StringBuilder();
        for (KeyValuePair<String,String> param : queryParams) {
            queryBuilder.append(URLEncoder.encode(param.key, "UTF-8")).append("=")
                    .append(URLEncoder.encode(param.value, "UTF-8")).append("&");
        }
        queryBuilder.deleteCharAt(queryBuilder.length()-1);

        return queryBuilder.toString();
    }

    public void setInstanceFollowRedirects(boolean instanceFollowRedirects) {
        this.instanceFollowRedirects = instanceFollowRedirects;
    }

}
