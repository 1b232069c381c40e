/*
 * Supplies a getter for a List of Magazine from AppModule.instance.provideMagazineList; callers
 * read the list by invoking the Function0, not at injection time.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.flipboard.data.models.Magazine;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class MagazineListModule implements Factory {
    @Override public Function0<List<Magazine>> get() { return provide(); }

    public static Function0<List<Magazine>> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideMagazineList());
    }
}
