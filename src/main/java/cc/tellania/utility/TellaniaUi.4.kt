package cc.tellania.utility

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.StyleState
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.tellania.utility.domain.ConnectionState
import cc.tellania.utility.domain.SavedDevice
import cc.tellania.utility.ui.theme.TellaniaTheme

// Elevated card shown as the swipe-to-dismiss content of a device garage entry.
@Composable
fun RowScope.deviceGarageCardElevated(
    onClick: () -> Unit,
    state: StyleState,
    style: Style,
    source: MutableInteractionSource,
    state1: MutableStyleState,
    state2: MutableStyleState,
    device: SavedDevice,
    state3: ConnectionState
) {
    // The interaction source comes from the caller, so press and hover state can be watched or
    // shared outside this card.
    ElevatedCard(
        onClick = onClick,
        modifier = Modifier
            .styleable(
                state,
                TellaniaTheme.styles.deviceGarageCard,
                style
            ),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp),
        interactionSource = source,
    ) {
        // The row and the icon box each get their own style state, so each can be styled on its
        // own.
        deviceGarageCardContent(state1, state2, device, state3)
    }
}

// Row with the device icon, name, connection pill and a trailing chevron.
@Composable
fun ColumnScope.deviceGarageCardContent(
    state: MutableStyleState,
    state1: MutableStyleState,
    device: SavedDevice,
    state2: ConnectionState
) {
    Row(
        modifier = Modifier
            .styleable(
                state,
                TellaniaTheme.styles.deviceGarageContent,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .styleable(
                    state1,
                    TellaniaTheme.styles.deviceGarageIcon,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // No content description, so screen readers skip this decorative icon; the device name
            // beside it gives the text.
            Icon(
                imageVector = Icons.Rounded.Devices,
                contentDescription = null,
            )
        }
        Spacer(modifier = Modifier.size(14.dp))
        // Weight 1f makes this column take all width left after the icon and chevron, so the
        // chevron always stays at the row's end.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A single line with ellipsis keeps a long advertised name from wrapping and growing
            // the card's height.
            Text(
                text = device.advertisedName,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.height(7.dp))
            ConnectionPill(state2, Modifier, true)
        }
        // The chevron is decorative only; taps are handled by the card's onClick.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
