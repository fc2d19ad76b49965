package cc.tellania.utility

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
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

// Draws an icon beside a title and supporting text inside a styled row.
@Composable
fun HelpStep(
    icon: ImageVector,
    title: String,
    supporting: String,
    modifier: Modifier = Modifier,
    style: Style = Style,
) {
    // remember keeps this state across recompositions; the row and the icon box each hold their
    // own state.
    val styleState = remember { MutableStyleState(null) }
    val iconStyleState = remember { MutableStyleState(null) }
    Row(
        modifier = modifier.styleable(styleState, TellaniaTheme.styles.helpStep, style),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the theme's helpStepIcon style applies here; the caller's style reaches the row
        // alone.
        Box(
            modifier = Modifier.styleable(iconStyleState, TellaniaTheme.styles.helpStepIcon),
            contentAlignment = Alignment.Center
        ) {
            // With contentDescription null, accessibility services skip the icon and read only the
            // title and supporting text.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(23.dp)
            )
        }
        Spacer(Modifier.size(14.dp))
        // weight(1f) gives the text column whatever width the icon box and 14dp spacer leave, so
        // long text wraps instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = supporting,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
