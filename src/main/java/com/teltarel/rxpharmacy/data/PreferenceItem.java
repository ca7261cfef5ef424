/*
 * Holds a named preference with Boolean flags for enabled and opted out, each of which may be
 * null, separate from true or false.
 */
package com.teltarel.rxpharmacy.data;

public class PreferenceItem {
    private String name;
    /**
     * Wrapper types: unboxing a null value into a boolean throws NullPointerException, so callers
     * must check for null first.
     */
    private Boolean enabled;
    private Boolean optedOut;

    public String getName() {
        return name;
    }

    public Boolean getOptedOut() {
        return optedOut;
    }

    public void setOptedOut(Boolean optedOut) {
        this.optedOut = optedOut;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}
