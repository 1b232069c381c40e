/*
 * Supplies a function that takes a UsageEvent category, an action and two strings and returns a
 * UsageEvent, from AppModule.instance.provideUsageEventBuilder. Only the function reference is
 * null-checked.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function4;

public final class UsageEventModule implements Factory {
    @Override public Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> get() { return provide(); }

    public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideUsageEventBuilder());
    }
}
