package app.di;

import android.content.Context;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.jvm.functions.Function0;

public final class ContextStringModule implements BindingFactory {
    /**
     * The profile-name getter is built from the given Context through AppModule.instance.
     */
    public static Function0<String> provide(Context context) {
        return ProvisionChecks.requireProvided(AppModule.instance.provideProfileName(context));
    }
}
