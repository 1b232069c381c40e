/*
 * Hosts the Compose action bar inside an ordinary Android view, so XML layouts and view code can
 * use it. The three state-backed properties trigger recomposition when they are set, and Content()
 * passes their current values into the composable.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView

import designsystem.FlipboardScaffold

public class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AbstractComposeView(context, attrs, defStyle) {

    /**
     * One shared state object is handed to the composable. Callers change its fields in place
     * rather than replacing it.
     */
    public val coreActionStates: SocialActionStates by mutableStateOf(
        SocialActionStates(),
    )

    public var centerAllActions: Boolean by mutableStateOf(false)

    public var backgroundAlwaysDark: Boolean by mutableStateOf(false)

    /**
     * Unlike the properties above, this is not backed by Compose state, so assigning it does not
     * by itself schedule a recomposition.
     */
    public var onCoreActionClick:
        ((action: SocialAction, Boolean, isStatePrevented: Boolean) -> Unit)? = null

    @Composable
    override fun Content() {
        // centerAllActions is passed as hideDividers, and backgroundAlwaysDark is passed as
        // onDark.
        FlipboardScaffold(
            content = {
                CoreActionsBar(
                    coreActionStates = coreActionStates,
                    hideDividers = centerAllActions,
                    onDark = backgroundAlwaysDark,
                    onClick = onCoreActionClick,
                )
            },
        )
    }
}
