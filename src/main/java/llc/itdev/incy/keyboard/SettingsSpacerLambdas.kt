/*
 * Holds composable lambdas that each draw an empty vertical gap; as LazyItemScope extensions they
 * fit as content for a lazy list's item call. They share no state and need no call order.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 20.dp spacer items for the settings list
object SettingsSpacerLambdas {
    /**
     * Each val is set once when the object initializes, so every read returns the same lambda
     * instance.
     */
    val aboveTitleSpacer: @Composable (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(20.dp))
        }

    val aboveRoutingProfilesSpacer: @Composable (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(20.dp))
        }

    val aboveConnectionModeSpacer: @Composable (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(20.dp))
        }

    val aboveAppRoutingSpacer: @Composable (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(20.dp))
        }

    val aboveAutostartSpacer: @Composable (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(20.dp))
        }

    /**
     * Each gap is its own lambda, so changing one height leaves the others unchanged.
     */
    val spacerLambda6: @Composable (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(20.dp))
        }

    val spacerLambda7: @Composable (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(20.dp))
        }

}
