/*
 * An immutable holder of the four OAuth strings, with no checks: any of them may be null or empty.
 * OAuthSigner treats a null or empty token as absent, and a null token secret as empty when it
 * builds the signing key.
 */
package com.ralnevan.android.utils;

/**
 * The OAuth consumer key and secret, with an optional token and token secret.
 */
public final class Credentials
{
    private final String consumerKey;
    private final String consumerSecret;
    private final String token;
    private final String tokenSecret;

    public Credentials(String consumerKey, String consumerSecret, String token, String tokenSecret)
    {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getConsumerKey()
    {
        return consumerKey;
    }

    public String getConsumerSecret()
    {
        return consumerSecret;
    }

    public String getToken()
    {
        return token;
    }

    public String getTokenSecret()
    {
        return tokenSecret;
    }
}
