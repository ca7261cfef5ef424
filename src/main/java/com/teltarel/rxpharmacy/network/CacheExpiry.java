package com.teltarel.rxpharmacy.network;

/**
 *
 * The times a cached response goes stale and expires, with the etag it is stored under.
 *
 */
public class CacheExpiry {

    /**
     * Create a new instance of CacheExpiry with the refresh and
     * expiration times set to now plus the lifetime.
     *
     * @param lifetimeSeconds how long the response stays fresh, in seconds
     * @return the instance
     */
    public static CacheExpiry create(int lifetimeSeconds) {
        CacheExpiry instance = new CacheExpiry();
        // Example: lifetimeSeconds 5 puts both times 5000 ms ahead of now. The multiply is done as
        // long to avoid int overflow.
        long now = System.currentTimeMillis() + lifetimeSeconds * 1000L;

        // A fresh instance holds no etag, and its refresh and expiry times are equal.
        instance.etag = null;
        instance.expiresAt = now;
        instance.refreshAt = now;
        return instance;
    }

    /**
     * Both times are in epoch milliseconds, from System.currentTimeMillis.
     */
    private long expiresAt;
    private long refreshAt;
    private String etag;

    /**
     * The constructor is private, so create is the only source of instances. Every instance
     * therefore starts with equal times and a null etag.
     */
    private CacheExpiry() {
    }

    public String getEtag() {
        return etag;
    }

    public long getRefreshAt() {
        return refreshAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
