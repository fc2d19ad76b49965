package cc.tellania.utility

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cc.tellania.utility.ui.theme.TellaniaTheme

/**
 * Filled refresh icon button; the caller's style is passed after the theme's refreshAction style.
 */
@Composable
internal fun RefreshAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: Style = Style,
) {
    // Remembered so the same source survives recomposition; the button and the style state both
    // read it, so pressed styling follows this button's touches.
    val refreshInteraction = remember { MutableInteractionSource() }
    // Style state shares the button's interaction source and tracks its enabled flag.
    val refreshState = remember { MutableStyleState(refreshInteraction) }
    // Set on every recomposition rather than once inside remember, so the style state follows the
    // current enabled value instead of the first one.
    refreshState.enabled = enabled
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.styleable(refreshState, TellaniaTheme.styles.refreshAction, style),
        enabled = enabled,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
        interactionSource = refreshInteraction,
        content = {
            Icon(
                Icons.Outlined.Refresh,
                contentDescription = TellaniaStrings.Refresh,
            )
        },
    )
}
