package cc.tellania.utility

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.tellania.utility.ui.theme.TellaniaTheme

@Composable
fun ScanSummary(
    title: String,
    supporting: String,
    scanning: Boolean,
    modifier: Modifier = Modifier,
    style: Style = Style,
) {
    // Each styled element keeps its own remembered state, so the row and the icon box do not share
    // a state, and both states survive recomposition.
    val summaryState = remember { MutableStyleState(null) }
    val iconState = remember { MutableStyleState(null) }
    Row(
        modifier = modifier.styleable(
            state = summaryState,
            style = TellaniaTheme.styles.scanSummary,
            local = style,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While scanning, the pulse replaces the device icon, so only one leading element ever
        // shows.
        if (scanning) {
            ScanPulse()
        } else {
            Box(
                modifier = Modifier.styleable(iconState, TellaniaTheme.styles.scanDeviceIcon),
                contentAlignment = Alignment.Center,
            ) {
                // With a null description, screen readers skip the icon.
                Icon(Icons.Rounded.Devices, contentDescription = null)
            }
        }
        Spacer(Modifier.size(16.dp))
        // The weight gives the text column whatever width is left after the leading element and
        // spacer, so long titles wrap instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(3.dp))
            Text(
                supporting,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
