/*
 * Builds the BranchProvider by asking an injected BranchSdkFactory to create it from a
 * BranchHelper config and SharedPreferences settings. Unlike the other factories here it does not
 * go through AppModule.instance; all three inputs arrive as providers.
 */
package app.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchProvider;

public final class BranchModule implements Factory {
    private final dagger.internal.Provider<BranchSdkFactory> branchSdkFactoryProvider;
    private final dagger.internal.Provider<BranchHelper> branchConfigProvider;
    private final dagger.internal.Provider<SharedPreferences> settingsProvider;
    public BranchModule(dagger.internal.Provider<BranchSdkFactory> branchSdkFactoryProvider, dagger.internal.Provider<BranchHelper> branchConfigProvider, dagger.internal.Provider<SharedPreferences> settingsProvider) { this.branchSdkFactoryProvider = branchSdkFactoryProvider; this.branchConfigProvider = branchConfigProvider; this.settingsProvider = settingsProvider; }
    /**
     * Provider order matches provide()'s parameters, SDK factory, config, then settings, and each
     * get() resolves all three again.
     */
    @Override public BranchProvider get() { return provide(branchSdkFactoryProvider.get(), branchConfigProvider.get(), settingsProvider.get()); }

    public static BranchProvider provide(BranchSdkFactory branchSdkFactory, BranchHelper branchConfig, SharedPreferences settings) {
        // A null result from createBranchSdk fails here with a NullPointerException instead of
        // being injected.
        return Preconditions.checkNotNullFromProvides(branchSdkFactory.createBranchSdk(branchConfig, settings));
    }
}
