/*
 * Members-injection entry point for FlipboardApplication, called from
 * BaseApplication.injectIfNeeded.
 */
package app.di;

import flipboard.app.FlipboardApplication;

public interface AppInjector {

    void inject(FlipboardApplication flapAppLibraryApplication);
}
