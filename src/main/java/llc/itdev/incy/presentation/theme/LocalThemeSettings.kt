/*
 * Theme for composables; dark unless a provider supplies another.
 */
package llc.itdev.incy.presentation.theme

import androidx.compose.runtime.staticCompositionLocalOf
import llc.itdev.incy.ui.theme.ThemeSettings

val LocalThemeSettings = staticCompositionLocalOf { ThemeSettings.Dark }
