/*
 * A checked exception with no message or fields; only its type reports the problem.
 */
package com.ralnevan.android.network.lang;

/**
 * Thrown by RalnevanHttpClient when the consumer key or secret is missing.
 */
public class InvalidCredentialsConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;
}
