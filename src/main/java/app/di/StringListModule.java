package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class StringListModule implements BindingFactory {
    /**
     * Callers receive a getter and must invoke it to obtain the saved section strings.
     */
    public static Function0<List<String>> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideSavedSections());
    }
}
