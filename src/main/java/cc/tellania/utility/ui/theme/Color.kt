/*
 * Brand colour constants that TellaniaTheme.kt maps into its dark and light Material colour
 * schemes, some with added alpha or blended toward Ink.
 */
package cc.tellania.utility.ui.theme

import androidx.compose.ui.graphics.Color

val ElectricBlue = Color(0xFF2F72FF)

val ElectricBlueLight = Color(0xFF91B8FF)

val SignalCyan = Color(0xFF5CE1E6)

val SuccessGreen = Color(0xFF4ADE80)

val WarningAmber = Color(0xFFFFB84D)

val Ink = Color(0xFF101216)

val InkSoft = Color(0xFF171A20)

val Graphite = Color(0xFF20242C)

val Mist = Color(0xFFF4F6F9)

val PureWhite = Color(0xFFFFFFFF)

val Slate = Color(0xFF5D6573)

val OutlineDark = Color(0xFF343A45)

val OutlineLight = Color(0xFFDDE2EA)
