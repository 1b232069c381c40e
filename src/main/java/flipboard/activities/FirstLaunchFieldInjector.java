/*
 * Stores the given BranchProvider directly into a FirstLaunchCoverActivity's branchProvider field,
 * without any null check.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

public final class FirstLaunchFieldInjector {
  public static void injectField(FirstLaunchCoverActivity instance,
      BranchProvider branchProviderParam) {
    instance.branchProvider = branchProviderParam;
  }
}
