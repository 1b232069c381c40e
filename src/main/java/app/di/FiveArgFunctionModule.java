/*
 * Supplies a callback taking a Context and four strings and returning Unit, from
 * AppModule.instance.provideFeedbackSender. Java callers run it through invoke with all five
 * arguments.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

public final class FiveArgFunctionModule implements Factory {
    @Override public Function5<Context, String, String, String, String, Unit> get() { return provide(); }

    public static Function5<Context, String, String, String, String, Unit> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.instance.provideFeedbackSender());
    }
}
