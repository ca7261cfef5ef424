package com.teltarel.rxpharmacy.network;

/**
 * Exception for errors related to networking.
 */
public class RxNetworkException extends Exception {

    /**
     * Thrown from parseResponse when the server reports failure.
     */
    public RxNetworkException(String message) {
        super(message);
    }
}
