package flipboard.activities;

import dagger.internal.Factory;

import com.flipboard.branch.BranchProvider;

public final class TopicPickerFactory implements Factory {
  /**
   * Passes branchProvider to the constructor. Every call returns a new instance.
   */
  public static TopicPickerActivity.d_2 create(BranchProvider branchProvider) {
    return new TopicPickerActivity.d_2(branchProvider);
  }
}
