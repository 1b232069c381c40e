package app.di;

import com.flipboard.branch.BranchHelper;

import inject.BindingFactory;
import inject.ProvisionChecks;

public final class BranchSessionModule implements BindingFactory {
    /**
     * Binds the BranchHelper that BranchModule then hands to the SDK factory.
     */
    public static BranchHelper provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideBranchConfig());
    }
}
