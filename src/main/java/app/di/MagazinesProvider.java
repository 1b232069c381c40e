/*
 * Supplies the contributor-magazines function from AppModule, both through a static call used by
 * the magazine picker view model and through get(). checkNotNullFromProvides throws if AppModule
 * returns null.
 */
package app.di;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

import com.flipboard.data.models.Magazine;

import java.util.List;

public final class MagazinesProvider implements Provider<kotlin.jvm.functions.Function0<List<Magazine>>> {
    public static kotlin.jvm.functions.Function0<List<Magazine>> contributorMagazines() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideContributorMagazines());
    }

    @Override
    public kotlin.jvm.functions.Function0<List<Magazine>> get() {
        return contributorMagazines();
    }
}
