/*
 * Holds an immutable error code and an optional description that the SDK hands to its error
 * callbacks; the Throwable constructor takes the description from the cause's message, so that
 * cause must not be null.
 */
package com.ralnevan.android;

/**
 * An error code with its description, as passed to JsonResponseHandler.onError.
 */
public class Error
{
    private final int code;
    private final String description;

    public Error(int code)
    {
        // The cast makes the call pick the String constructor over the Throwable one, since a bare
        // null would match both.
        this(code, (String) null);
    }

    public Error(int code, String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * The description is the cause's message.
     */
    public Error(int code, Throwable cause)
    {
        this(code, cause.getMessage());
    }

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }
}
