/*
 * Stand-in for Volley's DefaultRetryPolicy (com.android.volley), in the changed form this app is
 * written against: mCurrentRetryCount is protected and hasAttemptRemaining() is open to subclasses
 * (README, "Stand-ins").
 */
package com.android.volley;

/** Retries every error up to maxNumRetries times, growing the timeout by the backoff factor. */
public class DefaultRetryPolicy implements RetryPolicy {
    private final int mInitialTimeoutMs;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;
    private int mCurrentTimeoutMs;
    protected int mCurrentRetryCount;

    /** 2.5 s, one retry, backoff factor 1. */
    public DefaultRetryPolicy() {
        this(2500, 1, 1f);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mInitialTimeoutMs = initialTimeoutMs;
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    @Override
    public void retry(VolleyError error, String url) throws VolleyError {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    /** True while the retries used are at most maxNumRetries, so 3 retries allow 4 attempts. */
    protected boolean hasAttemptRemaining() {
        return mCurrentRetryCount <= mMaxNumRetries;
    }

    /** Back to the first attempt (Request.reset). */
    void restart() {
        mCurrentRetryCount = 0;
        mCurrentTimeoutMs = mInitialTimeoutMs;
    }
}
