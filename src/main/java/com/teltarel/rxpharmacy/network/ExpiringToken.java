package com.teltarel.rxpharmacy.network;

/**
 *
 * Holds a token together with its refresh and expiration times.
 *
 */
public class ExpiringToken {

    /**
     * Create a new instance of ExpiringToken with the refresh and
     * expiration times set to now plus the latency estimate.
     *
     * @param latencyEstimate the estimated latency in seconds
     * @return the instance
     */
    public static ExpiringToken create(int latencyEstimate) {
        ExpiringToken instance = new ExpiringToken();
        // Example: latencyEstimate 5 puts both times 5000 ms ahead of now. The multiply is done as
        // long to avoid int overflow.
        long now = System.currentTimeMillis() + latencyEstimate * 1000L;

        // A fresh instance holds no token, and its refresh and expiry times are equal.
        instance.token = null;
        instance.expiresAt = now;
        instance.refreshAt = now;
        return instance;
    }

    private long expiresAt;
    private long refreshAt;
    private String token;

    private ExpiringToken() {
    }

    public String getToken() {
        return token;
    }

    public long getRefreshAt() {
        return refreshAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
