package com.teltarel.rxpharmacy.model;

import android.content.Context;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Medication;

public class AttachmentItem {
    public final Medication document;
    public final String displayName;
    public final String url;
    public boolean isDownloaded = false;
    /**
     * The state flags are independent booleans, and nothing here keeps them mutually exclusive.
     */
    public boolean isUploading = false;
    public boolean isFailed = false;
    public boolean isCancelled = false;
    public boolean isExpanded = false;
    public boolean isHidden = false;
    public Long sizeBytes;
    public String localPath;

    /**
     * The URL is built from the application context, so this item does not hold the caller's
     * context.
     */
    public AttachmentItem(Context context, Medication document) {
        this.document = document;
        this.displayName = document.getName();
        this.url = CollectionUtils.getUrl(context.getApplicationContext(), document);
    }
}
