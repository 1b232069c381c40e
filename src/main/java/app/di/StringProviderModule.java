package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.jvm.functions.Function0;

public final class StringProviderModule implements BindingFactory {
    /**
     * Supplies the account-email getter; AppModule.instance must already be set when this runs.
     */
    public static Function0<String> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideAccountEmail());
    }
}
