/*
 * Holds ready-made composable lambdas for a home screen list: vertical spacers with a
 * LazyItemScope receiver, so they can be passed directly as the content of a lazy list item, and
 * small Material icons with no content description, which accessibility services skip. Each lambda
 * is a val on a singleton object, so every caller gets the same instance, and Compose can compare
 * the parameter by reference between recompositions. Nothing here holds state, and callers may use
 * the members in any order.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each member is created once, when the object is first accessed, and is never reassigned.
 */
object HomeScreenComposables {

    /**
     * All seven numbered spacers add the same 8 dp gap and differ only by name, so changing one
     * height leaves the others unchanged.
     */
    val firstItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val secondItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val thirdItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val fourthItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val fifthItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val sixthItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    val seventhItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * The settings, copy, QR code, speed and description icons all use 18 dp, which is smaller
     * than the 24 dp Material default.
     */
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val qrCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Gives 12 dp, half again the 8 dp of the numbered spacers, for a wider break between items.
     */
    val mediumItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    val largeItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /**
     * The arrow-up, schedule and arrow-down icons are 12 dp, two thirds of the 18 dp used by the
     * other icons.
     */
    val arrowUpwardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowUpward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    val scheduleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Schedule,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    val arrowDownwardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    val speedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val descriptionIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Same image and size as copyIcon but a separate lambda instance, so the two are not equal by
     * reference.
     */
    val secondCopyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val secondQrCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Emits no UI, so it can fill a required composable slot while leaving it empty.
     */
    val emptyContent: @Composable () -> Unit = {
    }
}
