package com.ralnevan.android.network.request;

import android.content.Context;

import java.util.concurrent.Semaphore;

/**
 * Runs request compaction on a background thread.
 */
public final class RequestDispatcher
{
    private Semaphore sendLock = new Semaphore(1);
	
    private RequestDatabaseHelper database;
	
	/**
	 * Constructor.
     *
     * @param context
     *            The context to use to create the system objects.
     */ 
    public RequestDispatcher(final Context context)
    {
        super();
        
        database = new RequestDatabaseHelper(context);
    }

    /**
     * Each call starts a new thread. compactRequests is synchronized, so concurrent calls run one
     * after another.
     */
    public final void enqueue(final String type) 
    {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
            	RequestDispatcher.this.database.compactRequests(type);
            }
        }).start();
    }
}
