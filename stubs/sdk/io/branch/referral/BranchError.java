// Stand-in for the Branch deep-link SDK's error (io.branch.referral.BranchError), which no registry
// here serves.
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
