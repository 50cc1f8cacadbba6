/*
 * Allows another attempt while the failure count is at most maxRetries: with 2, counts 1 and 2
 * retry and count 3 stops, so 0 allows no retry at all.
 */
package jp.obtarel.android.http;

import java.io.IOException;

/**
 * Decides whether HttpTask writes a failed body again: attempts continue while the count of
 * failures is at most maxRetries.
 */
public class RetryHandler {

    private final int maxRetries;

    public RetryHandler(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean shouldRetry(IOException exception, int executionCount, HttpRequest request) {
        return executionCount <= maxRetries;
    }
}
