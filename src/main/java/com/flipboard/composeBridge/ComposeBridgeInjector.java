package com.flipboard.composeBridge;

import flipboard.service.FlipboardManager;

public interface ComposeBridgeInjector {
  void inject(ComposeBridgeActivity composeBridgeActivity);

  static void injectFlipboardManager(ComposeBridgeActivity instance, FlipboardManager flipboardManager) {
    instance.flipboardManager = flipboardManager;
  }
}
