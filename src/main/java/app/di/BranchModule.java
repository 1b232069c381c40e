package app.di;

import android.content.SharedPreferences;

import inject.BindingFactory;
import inject.ProvisionChecks;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchProvider;

public final class BranchModule implements BindingFactory {
    /**
     * The only binding here not using AppModule.instance; the injected factory builds the Branch
     * provider from config and preferences.
     */
    public static BranchProvider provide(BranchSdkFactory branchSdkFactory, BranchHelper branchConfig, SharedPreferences settings) {
        return ProvisionChecks.requireProvided(branchSdkFactory.createBranchSdk(branchConfig, settings));
    }
}
