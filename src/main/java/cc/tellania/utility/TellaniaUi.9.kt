package cc.tellania.utility

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.styleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.BluetoothSearching
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import cc.tellania.utility.ui.theme.TellaniaTheme

@Composable
fun ScanPulse(
    modifier: Modifier = Modifier,
    style: Style = Style,
) {
    val transition = rememberInfiniteTransition(label = "scan")
    // Runs from 0.45 to 1 over 1200 ms and back, so the halo below spans about 34 to 76 dp while
    // its alpha drops from about 0.75 to 0.45.
    val pulse = transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    val state = remember { MutableStyleState(null) }
    // The core keeps its own style state, so it is styled apart from the outer box.
    val coreState = remember { MutableStyleState(null) }
    val styled = modifier.styleable(state, TellaniaTheme.styles.scanPulse, style)
    Box(
        modifier = styled,
        contentAlignment = Alignment.Center,
    ) {
        // Expanding halo that fades out as it grows
        Box(
            modifier = Modifier
                .size(76.dp * pulse.value)
                .alpha(1f - pulse.value * 0.55f)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.22f), CircleShape),
        )
        Box(
            modifier = Modifier.styleable(coreState, TellaniaTheme.styles.scanPulseCore),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description means accessibility services skip this icon.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.BluetoothSearching,
                contentDescription = null,
            )
        }
    }
}

@Composable
fun SignalBars(
    rssi: Int,
    modifier: Modifier = Modifier,
    style: Style = Style,
) {
    // Maps RSSI (dBm) to a number of lit bars, 1..4
    val level = when {
        // Thresholds are inclusive and checked strongest first, so -60 gives 3 bars. Anything
        // below -78, however weak, still lights one bar, so zero bars is never shown.
        rssi >= -55 -> 4
        rssi >= -67 -> 3
        rssi >= -78 -> 2
        else -> 1
    }
    val state = remember { MutableStyleState(null) }
    val styled = modifier.styleable(state, TellaniaTheme.styles.signalBars, style)
    // Bottom alignment lines up bars of 8, 11, 14 and 17 dp into a rising staircase.
    Row(
        modifier = styled,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        (1..4).forEach { bar ->
            Box(
                modifier = Modifier
                    .size(width = 3.dp, height = (5 + bar * 3).dp)
                    .background(
                        color = if (bar <= level) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outlineVariant
                        },
                        shape = CircleShape,
                    ),
            )
        }
    }
}
