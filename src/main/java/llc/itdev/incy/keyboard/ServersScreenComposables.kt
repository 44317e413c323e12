/*
 * Keeps fixed Compose lambdas as properties of a singleton object, so each one is created once
 * when the object is first used and is the same instance on every later read. Screens can pass
 * these instances as content slots instead of writing new inline lambdas on each recomposition.
 * Spacer lambdas are LazyItemScope extensions for use as lazy list item content. The icon lambdas
 * take no scope and each draws one 18dp Material icon.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton holding the cached composable lambdas of the servers screen
 */
object ServersScreenComposables {
    
    // Cached LazyItemScope spacers
    val itemSpacer16Lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
    
    /**
     * Adds a 12dp vertical gap; its LazyItemScope receiver lets it be passed directly as an item's
     * content in a lazy list.
     */
    val itemSpacer12Lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(12.dp))
    }
    
    /**
     * Draws the same 16dp gap as itemSpacer16Lambda but is a separate object, so the two are never
     * equal by reference.
     */
    val itemSpacer16AltLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
    
    val itemSpacer10Lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(10.dp))
    }
    
    /**
     * Same 10dp gap as itemSpacer10Lambda, held as its own instance.
     */
    val itemSpacer10AltLambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(10.dp))
    }
    
    /**
     * Widest gap in this set, 20dp.
     */
    val itemSpacer20Lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }
    
    // Cached Icon composables
    val settingsIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    /**
     * contentDescription is null, so accessibility services treat the icon as decorative; any
     * label has to come from nearby text.
     */
    val contentCopyIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    val qrCode2IconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    /**
     * The 18dp size is set inside the lambda, so a caller cannot resize the icon through the slot
     * it is passed to.
     */
    val speedIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    val infoIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    val descriptionIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    /**
     * Renders exactly like contentCopyIconLambda; this copy differs from it only by instance
     * identity.
     */
    val contentCopyIconAltLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    val qrCode2IconAltLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    /**
     * A third ContentCopy copy; editing one copy leaves the others unchanged, so they must be
     * edited together to stay alike.
     */
    val contentCopyIconAlt2Lambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
    
    // Cached empty content
    val emptyContentLambda: @Composable () -> Unit = {}
}
