package flipboard.activities;

import cn.d_2;

import com.flipboard.branch.BranchProvider;

public final class AccountLoginFactory implements d_2 {
  /**
   * Passes branchProvider to the constructor. Every call returns a new instance.
   */
  public static AccountLoginActivity.a_2 create(BranchProvider branchProvider) {
    return new AccountLoginActivity.a_2(branchProvider);
  }
}
