package scaffold

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R
import theme.FLTheme

/**
 * A full-screen page in the app's theme on the primary surface colour.
 */
@Composable
fun AppScaffold(content: @Composable () -> Unit) {
    FLTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = colorResource(R.color.surface_primary), content = content)
    }
}
