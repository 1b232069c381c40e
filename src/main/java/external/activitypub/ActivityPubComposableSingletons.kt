/*
 * Keeps ready-made composable lambdas for a loading overlay: a full-width translucent black
 * surface with a centered brand-red progress spinner drawn on top of it.
 */
package external.activitypub

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import flipboard.core.R

@Suppress("ObjectPropertyName")
object ActivityPubComposableSingletons {
    // Progress spinner shown on top of the translucent overlay
    private val scrimContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                color = colorResource(R.color.brand_red_dark),
            )
        }
    }

    /**
     * Typed as an AnimatedVisibilityScope extension so it can be passed directly as
     * AnimatedVisibility content, though the scope is not used; the surface takes scrimContent as
     * its content, so the spinner sits on the scrim.
     */
    val animatedVisibilityContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.translucent_black_30),
            content = scrimContent,
        )
    }
}
