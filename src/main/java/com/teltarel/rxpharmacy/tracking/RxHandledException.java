package com.teltarel.rxpharmacy.tracking;

/**
 * Wraps handled exceptions before they are reported to Sentry.
 */
public class RxHandledException extends Exception
{
    /**
     * The cause is kept so the reported event carries the original stack trace.
     */
    public RxHandledException(Throwable t)
    {
        super(t);
    }
}
