/*
 * Supplies a String getter built by AppModule.instance.provideProfileName from an injected
 * Context.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.jvm.functions.Function0;

public final class ContextStringModule implements Factory {
    private final dagger.internal.Provider<Context> contextProvider;
    public ContextStringModule(dagger.internal.Provider<Context> contextProvider) { this.contextProvider = contextProvider; }
    /**
     * The Context is resolved at get() time and passed through; callers must invoke the Function0
     * for the string, and a null function fails the check.
     */
    @Override public Function0<String> get() { return provide(contextProvider.get()); }

    public static Function0<String> provide(Context context) {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideProfileName(context));
    }
}
