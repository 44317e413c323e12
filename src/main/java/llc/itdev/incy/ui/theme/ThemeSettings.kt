package llc.itdev.incy.ui.theme

import androidx.compose.ui.graphics.Color

/** The window's colours. */
data class ThemeSettings(
    val background: Color,
    val surface: Color,
    val border: Color,
    val primary: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textHint: Color,
    val error: Color,
    val success: Color
) {
    fun backgroundColor(): Color = background

    companion object {
        val Dark = ThemeSettings(
            background = Color(0xFF121418),
            surface = Color(0xFF1C1F26),
            border = Color(0xFF2E333D),
            primary = Color(0xFF3D8BFD),
            textPrimary = Color(0xFFF2F4F8),
            textSecondary = Color(0xFFB0B6C3),
            textHint = Color(0xFF6C7383),
            error = Color(0xFFE5484D),
            success = Color(0xFF30A46C)
        )
    }
}
