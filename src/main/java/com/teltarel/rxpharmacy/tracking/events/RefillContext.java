/*
 * Summarizes a refill request: how many medications were requested, how many went through, the
 * delivery method and whether comments were added. All four values are nullable and set by
 * independent chained setters in any order, and each one left unset goes into the map as null.
 * Only the delivery method is normalized, with an empty string turned into null.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

public class RefillContext extends SelfDescribingContext {

    /**
     * Nothing checks that medicationSuccessCount is at most medicationCount. With 3 medications of
     * which 2 succeeded, the caller sets 3 and 2, and both are sent as given.
     */
    private Integer medicationCount = null;
    private Integer medicationSuccessCount = null;
    private String deliveryMethod = null;
    private Boolean hasComments = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("medicationCount", medicationCount);
        schemaContent.put("medicationSuccessCount", medicationSuccessCount);
        schemaContent.put("deliveryMethod", getDeliveryMethod());
        schemaContent.put("hasComments", hasComments);

        return schemaContent;
    }

    /**
     * An empty method such as "" reads as null, the same as an unset method.
     */
    public String getDeliveryMethod() {
        return TextUtils.isEmpty(deliveryMethod) ? null : deliveryMethod;
    }

    public RefillContext setDeliveryMethod(String method) {
        deliveryMethod = method;
        return RefillContext.this;
    }

    public RefillContext setHasComments(Boolean hasRefillComments) {
        hasComments = hasRefillComments;
        return RefillContext.this;
    }

    public RefillContext setMedicationCount(Integer medCount) {
        medicationCount = medCount;
        return RefillContext.this;
    }

    public RefillContext setMedicationSuccessCount(Integer medSuccessCount) {
        medicationSuccessCount = medSuccessCount;
        return RefillContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_refill";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }
}
