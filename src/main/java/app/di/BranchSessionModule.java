/*
 * Supplies the BranchHelper config from AppModule.instance.provideBranchConfig, null-checked;
 * BranchModule takes this type as its config input.
 */
package app.di;

import com.flipboard.branch.BranchHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BranchSessionModule implements Factory {
    @Override public BranchHelper get() { return provide(); }

    public static BranchHelper provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideBranchConfig());
    }
}
