package app.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchProvider;

public final class BranchModule implements Factory {
    /**
     * The only binding here not using AppModule.instance; the injected factory builds the Branch
     * provider from config and preferences.
     */
    public static BranchProvider provide(BranchSdkFactory branchSdkFactory, BranchHelper branchConfig, SharedPreferences settings) {
        return Preconditions.checkNotNullFromProvides(branchSdkFactory.createBranchSdk(branchConfig, settings));
    }
}
