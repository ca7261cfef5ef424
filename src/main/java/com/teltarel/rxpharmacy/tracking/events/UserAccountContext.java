/*
 * Describes the current user's account id and whether they are signed in, both set together from
 * one Account through setUser. Both getters map empty strings to null before addProperties puts
 * them in the map. getContextName gives the event a tag name built from the schema name.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;

import java.util.HashMap;

public class UserAccountContext extends SelfDescribingContext {

    private String accountId = null;
    private String userStatus = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("accountId", getAccountId());
        schemaContent.put("userStatus", getUserStatus());

        return schemaContent;
    }

    public String getAccountId() {
        return TextUtils.isEmpty(accountId) ? null : accountId;
    }

    /**
     * Before any setUser call the status is null, not "Guest".
     */
    public String getUserStatus() {
        return TextUtils.isEmpty(userStatus) ? null : userStatus;
    }

    /**
     * Both fields are overwritten on every call. A null account gives a null id. The status is
     * "Signed In" only when CollectionUtils.isSignedIn returns true, and "Guest" otherwise.
     */
    public UserAccountContext setUser(Account account) {
        accountId = (account == null) ? null : account.getAccountId();
        userStatus = (CollectionUtils.isSignedIn(account)) ? "Signed In" : "Guest";
        return UserAccountContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "user_account";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

    @Override
    public String getContextName() {
        return "com.teltarel.eventcontext." + getSchemaName();
    }
}
