/*
 * Builds TopicPickerActivity.TopicPickerViewModel objects: get fetches a BranchProvider from the
 * held provider and hands it to create, which constructs a fresh instance on every call.
 */
package flipboard.activities;

import dagger.internal.Factory;

import com.flipboard.branch.BranchProvider;

public final class TopicPickerFactory implements Factory {
  private final dagger.internal.Provider<BranchProvider> branchProviderProvider;
  public TopicPickerFactory(dagger.internal.Provider<BranchProvider> branchProviderProvider) { this.branchProviderProvider = branchProviderProvider; }
  @Override public TopicPickerActivity.TopicPickerViewModel get() { return create(branchProviderProvider.get()); }

  public static TopicPickerActivity.TopicPickerViewModel create(BranchProvider branchProvider) {
    return new TopicPickerActivity.TopicPickerViewModel(branchProvider);
  }
}
