/*
 * A checked exception carrying only a message, thrown when required SDK setup is missing.
 */
package com.ralnevan.android.lang;

/**
 * Thrown when the SDK is used before it is set up.
 */
public class SDKException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SDKException(String message)
    {
        super(message);
    }
}
