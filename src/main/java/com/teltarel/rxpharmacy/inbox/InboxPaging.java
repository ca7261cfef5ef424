package com.teltarel.rxpharmacy.inbox;

/**
 * Page position for the paged inbox requests. Pages start at 1; a request moves to the next page
 * after each successful response.
 */
public class InboxPaging {

    /**
     * Starts at 1, so page - 1 is the number of pages already fetched.
     */
    private int page = 1;

    public int getPage() {
        return page;
    }

    public void nextPage() {
        page++;
    }
}
