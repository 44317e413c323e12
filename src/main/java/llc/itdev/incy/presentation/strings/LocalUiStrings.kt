/*
 * Provides the Add-content texts to composables; without a provider every screen reads the
 * defaults written in AddContentStrings.
 */
package llc.itdev.incy.presentation.strings

import androidx.compose.runtime.staticCompositionLocalOf

/** The texts of the Add-content screen. */
data class AddContentStrings(
    val formTitle: String = "Add content",
    val inputPlaceholder: String = "Link, subscription URL or JSON",
    val pasteDesc: String = "Paste from clipboard",
    val qrScanDesc: String = "Read QR code from image",
    val openFileLabel: String = "Open file",
    val clearDesc: String = "Clear",
    val buttonLabel: String = "Cancel",
    val submitLabel: String = "Add",
)

/**
 * Static: providing another value recomposes the whole subtree under the provider.
 */
val LocalUiStrings = staticCompositionLocalOf { AddContentStrings() }
