/*
 * Stand-in for the Branch SDK's BranchError: why a session could not hand on the link's
 * parameters.
 */
package io.branch.referral;

public class BranchError {

    private final String message;

    BranchError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
