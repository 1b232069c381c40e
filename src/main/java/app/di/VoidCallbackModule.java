package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class VoidCallbackModule implements BindingFactory {
    /**
     * Binds the user-sync action as a no-argument function callers invoke to trigger it.
     */
    public static Function0<Unit> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideSyncUser());
    }
}
