/*
 * Produces OAuth 1.0 HMAC-SHA1 signatures from one fixed Credentials. Both public methods go
 * through sign, which builds the protocol params, hashes an optional body, encodes and sorts every
 * param, builds the base string and signs it. The two methods differ only in where the resulting
 * oauth params go. Each call makes a fresh nonce and timestamp, so two signatures of the same
 * request differ.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.util.KeyValuePair;
import jp.obtarel.android.http.util.NameValuePair;

/**
 * Signs requests with OAuth 1.0 HMAC-SHA1 (RFC 5849), either as an Authorization header or as
 * query params.
 */
public final class OAuthSigner
{
    private final Credentials credentials;

    public OAuthSigner(Credentials credentials)
    {
        this.credentials = credentials;
    }

    /**
     * Returns "OAuth " and the oauth params, signature included, signed over the method, the URL
     * and the given params. A body adds its SHA-1 as oauth_body_hash.
     */
    public String buildAuthorizationHeader(String method, String url, List<KeyValuePair<String, String>> params, String body)
    {
        StringBuilder header = new StringBuilder();
        // sign returns only the oauth params, with the signature last, so the request's own params
        // are signed but not copied into the header.
        for (KeyValuePair<String, String> param : sign(method, url, params, body))
        {
            // For example, pairs (oauth_consumer_key, key) then (oauth_nonce, n) give OAuth
            // oauth_consumer_key="key", oauth_nonce="n".
            header.append(header.length() == 0 ? "OAuth " : ", ");
            header.append(percentEncode(param.key)).append("=\"").append(percentEncode(param.value)).append("\"");
        }
        return header.toString();
    }

    /**
     * Adds the oauth params and the signature to the request's query params.
     */
    public void signRequest(String url, HttpRequest request)
    {
        // The url goes into the base string as given, so it should carry no query. Query params
        // belong in the request's list, which sign reads before any oauth params are appended to
        // it.
        for (KeyValuePair<String, String> param : sign(request.getMethod(), url, request.getQueryParams(), request.getBody()))
        {
            request.addQueryParam(param.key, param.value);
        }
    }

    private List<KeyValuePair<String, String>> sign(String method, String url, List<KeyValuePair<String, String>> params, String body)
    {
        try
        {
            List<KeyValuePair<String, String>> oauthParams = new ArrayList<KeyValuePair<String, String>>();
            oauthParams.add(new NameValuePair("oauth_consumer_key", credentials.getConsumerKey()));
            // A random UUID with its hyphens removed, 32 hex characters.
            oauthParams.add(new NameValuePair("oauth_nonce", UUID.randomUUID().toString().replace("-", "")));
            oauthParams.add(new NameValuePair("oauth_signature_method", "HMAC-SHA1"));
            // Seconds since the epoch, not milliseconds.
            oauthParams.add(new NameValuePair("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L)));
            oauthParams.add(new NameValuePair("oauth_version", "1.0"));
            // A null or empty token is left out entirely rather than sent as an empty value.
            if (credentials.getToken() != null && credentials.getToken().length() != 0)
            {
                oauthParams.add(new NameValuePair("oauth_token", credentials.getToken()));
            }
            // Only a null body skips the hash; an empty body is still hashed and sent.
            if (body != null)
            {
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(body.getBytes("UTF-8"));
                oauthParams.add(new NameValuePair("oauth_body_hash", Base64.encodeToString(hash, Base64.NO_WRAP)));
            }

            // Normalized params: each name and value encoded, sorted by name, then by value.
            List<String[]> encoded = new ArrayList<String[]>();
            // Copied so that appending the oauth params leaves the caller's list unchanged.
            List<KeyValuePair<String, String>> all = new ArrayList<KeyValuePair<String, String>>(params);
            all.addAll(oauthParams);
            for (KeyValuePair<String, String> param : all)
            {
                // A null value is encoded as the empty string, so it signs as name= with nothing
                // after it.
                encoded.add(new String[] { percentEncode(param.key), percentEncode(param.value == null ? "" : param.value) });
            }
            // Sorting the encoded forms puts equal names in order of their values. For example,
            // (b,"x y") and (a,"1") sort to a=1 then b=x%20y, and both come before the oauth_
            // names.
            Collections.sort(encoded, new Comparator<String[]>()
            {
                @Override
                public int compare(String[] a, String[] b)
                {
                    int byName = a[0].compareTo(b[0]);
                    return byName != 0 ? byName : a[1].compareTo(b[1]);
                }
            });
            StringBuilder normalized = new StringBuilder();
            for (String[] param : encoded)
            {
                normalized.append(normalized.length() == 0 ? "" : "&").append(param[0]).append("=").append(param[1]);
            }

            // The method is upper-cased, so get signs like GET. The normalized string is encoded
            // once more, so x%20y appears as x%2520y and each & between pairs appears as %26.
            String baseString = method.toUpperCase() + "&" + percentEncode(url) + "&" + percentEncode(normalized.toString());
            String tokenSecret = credentials.getTokenSecret() == null ? "" : credentials.getTokenSecret();
            // Both parts are encoded and joined by & even when the token secret is empty, in which
            // case the key ends in &.
            String key = percentEncode(credentials.getConsumerSecret()) + "&" + percentEncode(tokenSecret);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
            // Added only after the base string is built, so the signature is never part of what it
            // signs.
            oauthParams.add(new NameValuePair("oauth_signature", signature));
            return oauthParams;
        }
        catch (GeneralSecurityException e)
        {
            // Both checked exceptions are rethrown unchecked, so callers of the public methods
            // need no throws clause.
            throw new IllegalStateException("HMAC-SHA1 is not available", e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("UTF-8 is not available", e);
        }
    }

    /**
     * RFC 3986 percent-encoding of UTF-8 text.
     */
    private static String percentEncode(String text)
    {
        try
        {
            // URLEncoder does form encoding, which these replacements adjust: for example, "x y*~"
            // first encodes to x+y*%7E and then becomes x%20y%2A~.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("UTF-8 is not available", e);
        }
    }
}
