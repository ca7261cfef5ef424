package com.teltarel.rxpharmacy.network;

/**
 * Holder for the listener type screens pass to requests; it is a BaseJsonRequest.ResponseListener.
 */
public final class RequestCallbacks {
    /**
     * It adds no methods, so any implementation can go wherever a BaseJsonRequest.ResponseListener
     * of the same type is expected.
     */
    public interface ResponseListener<T> extends BaseJsonRequest.ResponseListener<T> {
    }
}
