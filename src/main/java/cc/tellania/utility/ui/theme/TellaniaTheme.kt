package cc.tellania.utility.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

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
