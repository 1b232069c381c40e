package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ThreeStringModule implements BindingFactory {
    /**
     * Binds the event logger: three string arguments, no return value.
     */
    public static Function3<String, String, String, Unit> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideEventLogger());
    }
}
