package com.teltarel.rxpharmacy.data;

/**
 * The HIPAA consent text the user is asked to accept.
 */
public class HipaaPolicy {
    private String id;
    private String title;
    private String body;

    /**
     * All three values are fixed here; the class has no setters.
     */
    public HipaaPolicy(String id, String title, String body) {
        this.id = id;
        this.title = title;
        this.body = body;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The consent text as HTML.
     */
    public String getBody() {
        return body;
    }
}
