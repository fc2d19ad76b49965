package cc.tellania.utility

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.BluetoothSearching
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.tellania.utility.ui.theme.TellaniaTheme

/**
 * Empty-garage prompt: a styled card explaining the first ride, then a full-width button that
 * calls onAdd.
 */
@Composable
fun EmptyGarage(
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    style: Style = Style,
) {
    // Remembered so the card's style state survives recomposition instead of being recreated on
    // every pass.
    val cardState = remember { MutableStyleState(null) }
    // The visual gets its own state, so its styling is tracked apart from the card's.
    val visualState = remember { MutableStyleState(null) }
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The caller's style is layered on top of the theme's empty-card style.
        Column(
            Modifier.styleable(cardState, TellaniaTheme.styles.homeEmptyCard, style),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the theme style applies here; the caller's style reaches the outer card, not
            // this visual.
            Box(
                Modifier.styleable(visualState, TellaniaTheme.styles.homeEmptyVisual),
                contentAlignment = Alignment.Center
            ) {
                // A null content description makes accessibility services skip this icon; the
                // title and body text carry the meaning.
                Icon(
                    Icons.AutoMirrored.Rounded.BluetoothSearching,
                    null,
                    Modifier.size(52.dp)
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.first_ride_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(7.dp))
            Text(
                stringResource(R.string.first_ride_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = onAdd,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 22.dp, vertical = 15.dp)
        ) {
            // Also unlabelled, since the button's text already names the action.
            Icon(Icons.Rounded.Add, null)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.add_device))
        }
    }
}
