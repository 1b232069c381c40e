package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.jvm.functions.Function1;

public final class StringPairModule implements BindingFactory {
    /**
     * Binds a lookup that maps one string to a service user id string.
     */
    public static Function1<String, String> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideServiceUserIdLookup());
    }
}
