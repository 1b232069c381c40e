package com.flipboard.branch;

public interface BranchInjector {
  void inject(BranchLaunchActivity branchLaunchActivity);

  static void injectBranchProvider(BranchLaunchActivity instance, BranchProvider branchProvider) {
    instance.branchProvider = branchProvider;
  }

  static void injectBranchHelper(BranchLaunchActivity instance, BranchHelper branchHelper) {
    instance.branchHelper = branchHelper;
  }
}
