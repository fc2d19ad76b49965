/*
 * Builds the app theme by choosing a dark or light Material colour scheme and pairing it with
 * default Typography and Shapes. The resulting bundle goes both to MaterialTheme and to
 * LocalTellaniaTheme. Composables read it through TellaniaTheme's getters, and Style blocks read
 * it through the StyleScope extensions, so both see the same values as MaterialTheme.
 */
package cc.tellania.utility.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.style.StyleScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.lerp

/**
 * The entry point for composables. styles refers to the ComponentStyles object itself.
 */
object TellaniaTheme {
    val styles = ComponentStyles

    /**
     * Read from LocalTellaniaTheme at the call site, so only callable inside composition.
     */
    val colors: ColorScheme
        @Composable
        get() = LocalTellaniaTheme.current.colors

    val typography: Typography
        @Composable
        get() = LocalTellaniaTheme.current.typography

    val shapes: Shapes
        @Composable
        get() = LocalTellaniaTheme.current.shapes
}

/**
 * A static local with no usable default: reading it outside Tellania_utility_androidTheme runs the
 * factory, which throws.
 */
internal val LocalTellaniaTheme = staticCompositionLocalOf<TellaniaThemeValues> { error("No Tellania theme provided") }

/** The theme values that the Style blocks of ComponentStyles read. */
internal val StyleScope.colors: ColorScheme get() = LocalTellaniaTheme.currentValue.colors
internal val StyleScope.typography: Typography get() = LocalTellaniaTheme.currentValue.typography
internal val StyleScope.shapes: Shapes get() = LocalTellaniaTheme.currentValue.shapes

/**
 * Roles not set here, such as error, keep darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = ElectricBlue,
    onPrimary = PureWhite,
    primaryContainer = ElectricBlue.copy(alpha = 0.22f),
    onPrimaryContainer = ElectricBlueLight,
    secondary = SignalCyan,
    tertiary = SuccessGreen,
    background = Ink,
    onBackground = PureWhite,
    surface = InkSoft,
    onSurface = PureWhite,
    surfaceVariant = Graphite,
    onSurfaceVariant = ElectricBlueLight.copy(alpha = 0.78f),
    outline = OutlineDark,
    outlineVariant = OutlineDark,
)

private val LightColors = lightColorScheme(
    primary = ElectricBlue,
    onPrimary = PureWhite,
    primaryContainer = ElectricBlueLight.copy(alpha = 0.35f),
    onPrimaryContainer = Ink,
    secondary = SignalCyan,
    // Darkened so the green reads on light surfaces.
    tertiary = lerp(SuccessGreen, Ink, 0.45f),
    background = Mist,
    onBackground = Ink,
    surface = PureWhite,
    onSurface = Ink,
    surfaceVariant = Mist,
    onSurfaceVariant = Slate,
    outline = OutlineLight,
    outlineVariant = OutlineLight,
)

@Composable
fun Tellania_utility_androidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // One values object feeds both MaterialTheme and the local, so MaterialTheme.colorScheme and
    // TellaniaTheme.colors agree. darkTheme follows the system setting unless a value is passed
    // in.
    val values = TellaniaThemeValues(if (darkTheme) DarkColors else LightColors, Typography(), Shapes())
    MaterialTheme(colorScheme = values.colors, typography = values.typography, shapes = values.shapes) {
        CompositionLocalProvider(LocalTellaniaTheme provides values, content = content)
    }
}
