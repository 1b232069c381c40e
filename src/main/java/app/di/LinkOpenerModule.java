package app.di;

import android.content.Context;

import inject.BindingFactory;
import inject.ProvisionChecks;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class LinkOpenerModule implements BindingFactory {
    /**
     * Binds the login launcher; its last argument is a callback receiving a Boolean result.
     */
    public static Function4<Context, String, String, Function1<Boolean, Unit>, Unit> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideLoginLauncher());
    }
}
