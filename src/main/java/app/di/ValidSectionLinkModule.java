/*
 * Supplies a callback taking a Context, a ValidSectionLink and a string and returning Unit, from
 * AppModule.instance.provideSectionLinkOpener; a null callback fails the NullPointerException
 * check.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.flipboard.data.models.ValidSectionLink;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ValidSectionLinkModule implements Factory {
    @Override public Function3<Context, ValidSectionLink, String, Unit> get() { return provide(); }

    public static Function3<Context, ValidSectionLink, String, Unit> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideSectionLinkOpener());
    }
}
