package app.di;

import android.content.Context;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

public final class FiveArgFunctionModule implements BindingFactory {
    /**
     * Binds the feedback sender: a Context plus four strings, returning nothing.
     */
    public static Function5<Context, String, String, String, String, Unit> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideFeedbackSender());
    }
}
