package cc.tellania.utility

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.BluetoothSearching
import androidx.compose.material.icons.rounded.BatteryStd
import androidx.compose.material.icons.rounded.BluetoothConnected
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.SignalCellularAlt
import androidx.compose.material.icons.rounded.Watch
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cc.tellania.utility.domain.ConnectionState
import cc.tellania.utility.domain.SavedDevice
import cc.tellania.utility.ui.theme.TellaniaTheme
import cc.tellania.utility.ui.theme.connectionState
import cc.tellania.utility.ui.theme.isCompact

@Composable
fun ConnectionPill(
    state: ConnectionState,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    style: Style = Style,
) {
    // remember keeps one MutableStyleState across recompositions, while apply runs on every
    // recomposition, so the style always sees the current state and compact flag. A null
    // interaction source means the pill's style gets no hover or press input.
    val styleState = remember { MutableStyleState(null) }.apply {
        connectionState = state
        isCompact = compact
    }

    val computedStyle = modifier.styleable(
        styleState,
        TellaniaTheme.styles.connectionPill,
        style,
    )

    Row(
        modifier = computedStyle,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every state other than READY and ERROR, including DISCONNECTED, shows the searching
        // icon.
        val icon = when (state) {
            ConnectionState.READY -> Icons.Rounded.BluetoothConnected
            ConnectionState.ERROR -> Icons.Rounded.ErrorOutline
            else -> Icons.AutoMirrored.Rounded.BluetoothSearching
        }
        Icon(icon, contentDescription = null, modifier = Modifier.styleable(styleState, TellaniaTheme.styles.connectionPillIcon))
        Text(
            stringResource(
                when (state) {
                    ConnectionState.READY -> R.string.status_online
                    ConnectionState.ERROR -> R.string.status_error
                    // Unlike the icon, DISCONNECTED gets its own label here. All remaining states
                    // read as connecting.
                    ConnectionState.DISCONNECTED -> R.string.status_offline
                    else -> R.string.status_connecting
                }
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * This is a device row that opens on click and is deleted by a right-to-left swipe. The same
 * connection state drives both its icon and its battery pill.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceGarageCard(
    device: SavedDevice,
    state: ConnectionState,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    style: Style = Style,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The card style shares this interaction source with hoverable and Surface, so hover and press
    // drive the card's style.
    val styleState = remember { MutableStyleState(interactionSource) }
    val iconStyleState = remember { MutableStyleState(null) }
    val batteryStyleState = remember { MutableStyleState(null) }

    // The swipe must pass 45% of the row width to delete. For example, a 400 px row must be
    // dragged 180 px.
    val swipeState = rememberSwipeToDismissBoxState(
        positionalThreshold = { totalDistance -> totalDistance * 0.45f },
    )

    // A completed swipe deletes the device and puts the row back in place.
    LaunchedEffect(swipeState.currentValue) {
        // Only EndToStart can occur because StartToEnd is disabled below. Snapping back to Settled
        // changes currentValue again, so a later swipe re-triggers this effect instead of leaving
        // the row dismissed.
        if (swipeState.currentValue == SwipeToDismissBoxValue.EndToStart) {
            onDelete()
            swipeState.snapTo(SwipeToDismissBoxValue.Settled)
        }
    }

    SwipeToDismissBox(
        state = swipeState,
        modifier = modifier,
        backgroundContent = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.error)
                    .padding(end = 16.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                Icon(
                    Icons.Rounded.DeleteOutline,
                    contentDescription = stringResource(R.string.button_delete),
                    tint = MaterialTheme.colorScheme.onError
                )
            }
        },
        enableDismissFromStartToEnd = false,
    ) {
        val computedStyle = Modifier
            .styleable(
                styleState,
                TellaniaTheme.styles.deviceGarageCard,
                style,
            )
            .hoverable(interactionSource = interactionSource)

        Surface(
            onClick = onClick,
            modifier = computedStyle,
            color = MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.medium,
            interactionSource = interactionSource,
            contentColor = LocalContentColor.current,
        ) {
            // The gradient runs from transparent at the start edge to 5% primary at the end edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.05f),
                            )
                        )
                    )
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Watch, null)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank name falls back to the unnamed-device label so the title row
                        // never renders empty.
                        Text(device.name.ifBlank { stringResource(R.string.text_unnamed_device) }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                        // A blank brand drops the whole line rather than leaving an empty label.
                        if (device.brand.isNotBlank()) {
                            Text(
                                device.brand.uppercase(),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    val icon = when (state) {
                        ConnectionState.READY -> Icons.Rounded.BluetoothConnected
                        ConnectionState.ERROR -> Icons.Rounded.ErrorOutline
                        else -> Icons.AutoMirrored.Rounded.BluetoothSearching
                    }
                    // This is set on every recomposition before styleable reads it, so the icon
                    // style follows state changes.
                    iconStyleState.connectionState = state
                    Icon(icon, null, modifier = Modifier.size(20.dp).styleable(iconStyleState, TellaniaTheme.styles.connectionPillIcon))

                    // Outside READY a dash is shown even if a level is stored. When READY but the
                    // level is null, the status_low string is shown instead of a number.
                    val batteryText = when {
                        state != ConnectionState.READY -> "—"
                        device.batteryLevel != null -> stringResource(R.string.format_percent, device.batteryLevel)
                        else -> stringResource(R.string.status_low)
                    }

                    // Center-aligned Battery indicator
                    batteryStyleState.connectionState = state
                    // weight(1f) takes the width left over by the RSSI row, which pushes the RSSI
                    // row to the end.
                    Row(modifier = Modifier.weight(1f).styleable(batteryStyleState, TellaniaTheme.styles.connectionPill), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.BatteryStd, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(batteryText, style = MaterialTheme.typography.labelMedium)
                    }

                    // Right-aligned RSSI indicator
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The RSSI value is printed as is, with no unit.
                        Text(text = "${device.rssi}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Rounded.SignalCellularAlt, null, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}
