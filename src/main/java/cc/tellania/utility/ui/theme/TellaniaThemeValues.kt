/*
 * Bundles the colours, typography and shapes that the theme provides through LocalTellaniaTheme.
 */
package cc.tellania.utility.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography

internal data class TellaniaThemeValues(
    val colors: ColorScheme,
    val typography: Typography,
    val shapes: Shapes,
)
