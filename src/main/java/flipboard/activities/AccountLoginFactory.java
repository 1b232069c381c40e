/*
 * Builds AccountLoginActivity.LoginState objects: get fetches a BranchProvider from the held
 * provider and hands it to create, which constructs a new instance on every call.
 */
package flipboard.activities;

import dagger.internal.Factory;

import com.flipboard.branch.BranchProvider;

public final class AccountLoginFactory implements Factory {
  private final dagger.internal.Provider<BranchProvider> branchProviderProvider;
  public AccountLoginFactory(dagger.internal.Provider<BranchProvider> branchProviderProvider) { this.branchProviderProvider = branchProviderProvider; }
  @Override public AccountLoginActivity.LoginState get() { return create(branchProviderProvider.get()); }

  public static AccountLoginActivity.LoginState create(BranchProvider branchProvider) {
    return new AccountLoginActivity.LoginState(branchProvider);
  }
}
