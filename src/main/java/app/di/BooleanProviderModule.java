package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.jvm.functions.Function0;

public final class BooleanProviderModule implements BindingFactory {
    /**
     * Supplies the email-confirmed getter; a null AppModule.instance here throws
     * NullPointerException.
     */
    public static Function0<Boolean> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideEmailConfirmed());
    }
}
