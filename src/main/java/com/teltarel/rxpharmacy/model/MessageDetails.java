package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;
import java.util.List;

public class MessageDetails {
    public boolean isRead = false;
    public boolean isArchived = false;
    public String name;
    public boolean isUrgent = false;

    /**
     * Defaults to an empty string rather than null, so readers can use it without a null check.
     */
    public String description = "";
    /**
     * Starts as an empty mutable list, so callers add to it directly and never see null.
     */
    public List<AttachmentItem> attachments = new ArrayList<>();

}
