package cc.tellania.utility.ui.theme

import androidx.compose.animation.core.tween
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.StyleScope
import androidx.compose.foundation.style.StyleStateKey
import cc.tellania.utility.domain.ConnectionState

/**
 * Reads return DISCONNECTED until a connection state is set on the style state.
 */
private val ConnectionStateKey = StyleStateKey(ConnectionState.DISCONNECTED)

var MutableStyleState.connectionState: ConnectionState
    get() = get(ConnectionStateKey)
    set(value) {
        set(ConnectionStateKey, value)
    }

private fun StyleScope.connectionState(
    state: ConnectionState,
    applyStyle: Style,
) {
    // Matches only when the stored state equals this exact value, so each ConnectionState needs
    // its own call.
    state(ConnectionStateKey, applyStyle) { key, styleState -> styleState.get(key) == state }
}

// Tints background and content with the primary colour, animated over 200 ms.
private val activeConnectionStyle = Style {
    animate(tween(200)) {
        background(colors.primary.copy(alpha = 0.15f))
        contentColor(colors.primary)
    }
}

/**
 * Flag keys default to false, so compact, danger and highlighted styling stays off until set true.
 */
private val CompactKey = StyleStateKey(false)

var MutableStyleState.isCompact: Boolean
    get() = get(CompactKey)
    set(value) {
        set(CompactKey, value)
    }

private fun StyleScope.compact(applyStyle: Style) {
    // The stored Boolean itself is the match result.
    state(CompactKey, applyStyle) { key, styleState -> styleState.get(key) }
}

private val DangerKey = StyleStateKey(false)

var MutableStyleState.isDanger: Boolean
    get() = get(DangerKey)
    set(value) {
        set(DangerKey, value)
    }

private fun StyleScope.danger(applyStyle: Style) {
    state(DangerKey, applyStyle) { key, styleState -> styleState.get(key) }
}

private val HighlightedKey = StyleStateKey(false)

var MutableStyleState.isHighlighted: Boolean
    get() = get(HighlightedKey)
    set(value) {
        set(HighlightedKey, value)
    }

private fun StyleScope.highlighted(applyStyle: Style) {
    state(HighlightedKey, applyStyle) { key, styleState -> styleState.get(key) }
}
