package com.teltarel.rxpharmacy.data;

/**
 * A refill order tied to the account it was created with.
 */
public class RefillOrder extends BaseRefillOrder {

    private Account account;

    public RefillOrder(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
