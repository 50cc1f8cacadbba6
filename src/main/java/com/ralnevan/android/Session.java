/*
 * Provides one lazily created Session per process, holding the requestor id, which stays null
 * until setRequestorId is called.
 */
package com.ralnevan.android;

/**
 * The signed-in requestor, created on first use.
 */
public final class Session
{
    private static Session instance = null;

    private String requestorId;

    /**
     * Synchronized so that two first callers cannot each create a separate instance.
     */
    public static synchronized Session getInstance()
    {
        if (instance == null)
        {
            instance = new Session();
        }
        return instance;
    }

    public String getRequestorId()
    {
        return requestorId;
    }

    public void setRequestorId(String requestorId)
    {
        this.requestorId = requestorId;
    }
}
