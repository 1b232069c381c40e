package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import com.flipboard.flip.ServiceNameResolver;

public final class ConfigModule implements BindingFactory {
    /**
     * Binds ServiceNameResolver to whatever provideServiceNameProvider on AppModule.instance
     * returns.
     */
    public static ServiceNameResolver provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideServiceNameProvider());
    }
}
