package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.jvm.functions.Function1;

public final class StringBooleanModule implements BindingFactory {
    /**
     * Binds a check that reports, per service string, whether that service is logged in.
     */
    public static Function1<String, Boolean> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideServiceLoginChecker());
    }
}
