package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class StringListModule implements Factory {
    @Override public Function0<List<String>> get() { return provide(); }

    /**
     * Callers receive a getter and must invoke it to obtain the muted author ids.
     */
    public static Function0<List<String>> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideMutedAuthorIds());
    }
}
