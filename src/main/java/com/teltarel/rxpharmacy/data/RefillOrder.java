package com.teltarel.rxpharmacy.data;

/**
 * A Reminder subtype tied to the account it was created with.
 */
public class RefillOrder extends Reminder {

    private Account account;

    public RefillOrder(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
