package com.teltarel.rxpharmacy.model;

import android.content.Context;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.PatientProfile;

public class DocumentItem {
    public final PatientProfile document;
    public String title;
    public String subtitle;

    /**
     * Title and subtitle are computed once at construction and do not follow later changes to the
     * document.
     */
    public DocumentItem(Context context, PatientProfile document) {
        this.document = document;
        this.title = CollectionUtils.getTitle(document);
        this.subtitle = CollectionUtils.getSubtitle(context, document);
    }
}
