package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TriFunctionModule implements BindingFactory {
    /**
     * Binds the social activity reporter, which takes two strings and returns nothing.
     */
    public static Function2<String, String, Unit> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideSocialActivityReporter());
    }
}
