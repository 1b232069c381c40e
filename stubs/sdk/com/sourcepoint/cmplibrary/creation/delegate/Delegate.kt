// Stand-in for the Sourcepoint CMP library (not served here): the lazy library builder the app uses.
package com.sourcepoint.cmplibrary.creation.delegate

import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.creation.SpCmpBuilder

fun spConsentLibLazy(block: SpCmpBuilder.() -> Unit): Lazy<SpConsentLib> = lazy { SpCmpBuilder().apply(block).build() }
