/*
 * Static setters that write injected values straight into FlipboardApplication's fields; those
 * fields must be reachable from this package, and each call overwrites whatever value was stored
 * before.
 */
package app.di;

import android.app.Application;

import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ApplicationSetter {
    public static void setService(FlipboardApplication instance, FlipboardManager service) {
        instance.appManager = service;
    }

    public static void setErrorHandler(FlipboardApplication instance, Function1<Application, Unit> errorHandler) {
        instance.errorHandler = errorHandler;
    }
}
