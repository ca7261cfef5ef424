/*
 * Carries two nullable flags about how the app was opened. They are filled through chained setters
 * and serialized by SelfDescribingContext.buildEvent. A flag that was never set is still put into
 * the map, with a null value, so the key set is the same on every build.
 */
package com.teltarel.rxpharmacy.tracking.events;

import java.util.HashMap;

public class BranchContext extends SelfDescribingContext {

    private Boolean branchOpen = null;
    private Boolean branchInstall = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("branchOpen", branchOpen);
        schemaContent.put("branchInstall", branchInstall);

        return schemaContent;
    }

    /**
     * Returns this instance so setters can be chained, for example new
     * BranchContext().setBranchOpen(true).setBranchInstall(false).
     */
    public BranchContext setBranchInstall(Boolean isBranchInstall) {
        branchInstall = isBranchInstall;
        return BranchContext.this;
    }

    public BranchContext setBranchOpen(Boolean isBranchOpen) {
        branchOpen = isBranchOpen;
        return BranchContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_branch";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
