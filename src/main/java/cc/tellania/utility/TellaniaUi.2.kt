package cc.tellania.utility

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import cc.tellania.utility.ui.theme.TellaniaTheme

/** Titled screen header with a back button, an optional subtitle and an optional trailing action. */
@Composable
fun ScreenHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    style: Style = Style,
    subtitle: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // Each styled element gets its own remembered state, so row, title and subtitle never share
    // one, and each survives recomposition.
    val headerState = remember { MutableStyleState(null) }
    val titleState = remember { MutableStyleState(null) }
    // Remembered even when there is no subtitle, so the state persists while the subtitle is
    // toggled.
    val subtitleState = remember { MutableStyleState(null) }
    Row(
        modifier = modifier.styleable(headerState, TellaniaTheme.styles.screenHeader, style),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Text("‹", textAlign = TextAlign.Center)
        }
        // The weight gives the text column all leftover width, which pushes the action to the
        // trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, modifier = Modifier.styleable(titleState, TellaniaTheme.styles.screenHeaderTitle))
            if (subtitle != null) {
                Text(subtitle, modifier = Modifier.styleable(subtitleState, TellaniaTheme.styles.screenHeaderSubtitle))
            }
        }
        // A null action draws nothing.
        action?.invoke()
    }
}

/** Section label shown in upper case. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    style: Style = Style,
) {
    val labelState = remember { MutableStyleState(null) }
    // Kotlin's uppercase() ignores the device locale.
    Text(
        text.uppercase(),
        modifier = modifier.styleable(labelState, TellaniaTheme.styles.sectionLabel, style),
    )
}
