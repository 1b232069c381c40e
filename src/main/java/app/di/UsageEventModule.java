package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function4;

public final class UsageEventModule implements BindingFactory {
    /**
     * Binds a builder that turns a category, an action and two strings into a UsageEvent.
     */
    public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideUsageEventBuilder());
    }
}
