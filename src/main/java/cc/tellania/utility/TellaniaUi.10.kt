package cc.tellania.utility

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import cc.tellania.utility.ui.theme.TellaniaTheme
import cc.tellania.utility.ui.theme.setDanger

// A clickable row with an icon, a title, optional supporting text and a trailing chevron.
@Composable
fun ActionRow(
    icon: ImageVector,
    label: String,
    supporting: String?,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    style: Style = Style,
    onClick: () -> Unit,
) {
    // The row's click and every styleable child share this one source, so a press anywhere on the
    // row reaches all of their styles.
    val src = remember { MutableInteractionSource() }
    val styleState = remember { MutableStyleState(src) }
    // Runs on every recomposition, so the state follows the current danger argument.
    styleState.setDanger(danger)
    // With indication set to null there is no built-in ripple, so any press feedback has to come
    // from the styles.
    Row(
        modifier = modifier
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .styleable(styleState, TellaniaTheme.styles.actionRow, style),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.styleable(styleState, TellaniaTheme.styles.actionRowIcon),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.size(13.dp))
        // Weight takes the leftover width, which keeps the chevron at the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                modifier = Modifier.styleable(styleState, TellaniaTheme.styles.actionRowTitle),
            )
            if (supporting != null) {
                Text(
                    text = supporting,
                    modifier = Modifier.styleable(styleState, TellaniaTheme.styles.actionRowSupporting),
                )
            }
        }
        // The chevron's tint comes from MaterialTheme, not from styleState, so danger leaves it
        // unchanged.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
