package com.teltarel.rxpharmacy.data;

/**
 * Outcome of checking a phone number: a new account goes on to the verification code, an existing
 * one to its password.
 */
public class LoginResult {
    private String token;
    private boolean newAccount;
    private boolean existingAccount;

    public String getToken() {
        return token;
    }

    public boolean isNewAccount() {
        return newAccount;
    }

    public boolean isExistingAccount() {
        return existingAccount;
    }

    public void setLoginSignupToken(String token) {
        this.token = token;
    }

    /**
     * Sets newAccount despite the setter name; it is independent of existingAccount, so both flags
     * can be true or false at once.
     */
    public void setVerificationRequired(boolean newAccount) {
        this.newAccount = newAccount;
    }

    public void setLoginRequired(boolean existingAccount) {
        this.existingAccount = existingAccount;
    }
}
