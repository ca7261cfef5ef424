/*
 * Wraps AccountSettings for the coupon screen; setPharmacyProperties fills the same field
 * getAccountSettings returns.
 */
package com.teltarel.rxpharmacy.data;

/**
 * The pharmacy properties the coupon screen needs.
 */
public class CouponList {
    private AccountSettings accountSettings;

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public void setPharmacyProperties(AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }
}
