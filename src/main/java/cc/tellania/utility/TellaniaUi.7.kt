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
import androidx.compose.foundation.style.StyleState
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.tellania.utility.ui.theme.TellaniaTheme
import java.util.Locale

/** Simple page hero with eyebrow, title, and supporting text. */
@Composable
fun HelpHero(
	eyebrow: String,
	title: String,
	supporting: String,
	modifier: Modifier = Modifier,
	style: Style = Style,
) {
	// Each state is remembered so it survives recomposition, and the hero and icon get separate
	// states so they are styled independently.
	val heroState = remember { MutableStyleState(null) }
	val iconState = remember { MutableStyleState(null) }
	Row(
		modifier = modifier.styleable(heroState as StyleState, TellaniaTheme.styles.helpHero, style),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically,
	) {
		Box(
			modifier = Modifier.styleable(iconState as StyleState, TellaniaTheme.styles.helpHeroIcon),
			contentAlignment = Alignment.Center,
		) {
			// The icon is decorative, so it has no content description and the text below carries
			// the meaning.
			Icon(
				imageVector = Icons.AutoMirrored.Rounded.HelpOutline,
				contentDescription = null,
				modifier = Modifier.size(30.dp),
			)
		}
		Spacer(Modifier.size(16.dp))
		// Weight gives the text whatever width the icon and spacer leave, so long text wraps
		// instead of pushing the row wider.
		Column(modifier = Modifier.weight(1f)) {
			Text(
				text = eyebrow.uppercase(Locale.ROOT),
				color = MaterialTheme.colorScheme.primary,
				style = MaterialTheme.typography.labelSmall,
			)
			Spacer(Modifier.height(4.dp))
			Text(text = title, style = MaterialTheme.typography.titleLarge)
			Spacer(Modifier.height(3.dp))
			Text(
				text = supporting,
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodySmall,
			)
		}
	}
}
