/*
 * Defines the app's reusable Compose Style objects and the custom style states that switch parts
 * of them. Each custom state pairs a private StyleStateKey with a public MutableStyleState
 * extension property for writing it. A private StyleScope helper then applies a nested Style while
 * the stored value matches. Callers set connectionState, isCompact, isDanger or isHighlighted on
 * the MutableStyleState given to a styled component, and the Styles in ComponentStyles declare
 * their overrides through these helpers alongside the built-in pressed and disabled states. Style
 * blocks read colors, typography and shapes from LocalTellaniaTheme, so they need
 * Tellania_utility_androidTheme above them in the composition.
 */
package cc.tellania.utility.ui.theme

import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.style.MutableStyleState
import androidx.compose.foundation.style.Style
import androidx.compose.foundation.style.StyleScope
import androidx.compose.foundation.style.StyleStateKey
import androidx.compose.foundation.style.disabled
import androidx.compose.foundation.style.pressed
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.tellania.utility.domain.ConnectionState

/**
 * DISCONNECTED is the value read before anything is set. connectionPill has no block for it, so a
 * fresh state shows the pill's base surfaceVariant colours.
 */
private val ConnectionStateKey = StyleStateKey(ConnectionState.DISCONNECTED)

var MutableStyleState.connectionState: ConnectionState
    get() = get(ConnectionStateKey)
    set(value) {
        set(ConnectionStateKey, value)
    }

/**
 * Registers applyStyle under ConnectionStateKey with a predicate that is true only when the stored
 * value equals state. Several calls can each target one enum value, and since only one value is
 * stored at a time, at most one of them matches.
 */
private fun StyleScope.connectionState(
    state: ConnectionState,
    applyStyle: Style,
) {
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
 * Defaults to false, so compact overrides stay off until isCompact is set to true.
 */
private val CompactKey = StyleStateKey(false)

var MutableStyleState.isCompact: Boolean
    get() = get(CompactKey)
    set(value) {
        set(CompactKey, value)
    }

private fun StyleScope.compact(applyStyle: Style) {
    // The predicate returns the stored Boolean itself. danger and highlighted below use the same
    // pattern with their own keys.
    state(CompactKey, applyStyle) { key, styleState -> styleState.get(key) }
}

/**
 * A separate key from CompactKey, so a component can be compact and danger at once without the
 * flags interfering.
 */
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

/**
 * Each Style is a val built once when the object initialises. The theme lookups inside each block
 * go through the StyleScope extensions in TellaniaTheme.kt.
 */
object ComponentStyles {
    val brandWordmark: Style = Style {
        contentColor(colors.onSurface)
    }

    val brandLogo: Style = Style {
        width(118.dp)
        height(16.dp)
    }

    val homeHeader: Style = Style {
        width(1f)
    }

    val homeEmptyCard: Style = Style {
        width(1f)
        minHeight(252.dp)
        shape(shapes.large)
        clip()
        background(colors.surface)
        contentPadding(horizontal = 28.dp, vertical = 26.dp)
    }

    val homeEmptyVisual: Style = Style {
        size(132.dp)
        shape(CircleShape)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    val homeFooter: Style = Style {
        width(1f)
        contentPaddingVertical(14.dp)
        contentColor(colors.onSurfaceVariant)
        textStyle(typography.labelSmall)
    }

    val screenHeader: Style = Style {
        width(1f)
        minHeight(64.dp)
    }

    val screenHeaderTitle: Style = Style {
        textStyle(typography.headlineSmall)
    }

    val screenHeaderSubtitle: Style = Style {
        textStyle(typography.bodySmall)
        contentColor(colors.onSurfaceVariant)
    }

    val sectionLabel: Style = Style {
        externalPaddingBottom(10.dp)
        textStyle(typography.labelSmall)
        contentColor(colors.onSurfaceVariant)
    }

    /**
     * The base look is a neutral surfaceVariant pill. The connection blocks below only recolour
     * it, while compact changes width and padding and can combine with any connection state.
     */
    val connectionPill: Style = Style {
        shape(CircleShape)
        clip()
        contentPadding(horizontal = 12.dp, vertical = 7.dp)
        background(colors.surfaceVariant)
        contentColor(colors.onSurfaceVariant)
        textStyle(typography.labelSmall)

        // Fixes the width at 116 dp and narrows horizontal padding from 12 to 9 dp. Vertical
        // padding stays at 7 dp.
        compact {
            width(116.dp)
            contentPaddingHorizontal(9.dp)
        }

        // READY uses tertiary, which is SuccessGreen in the dark scheme and a darkened green in
        // the light one. It keeps the same 0.15 background alpha and 200 ms animation as
        // activeConnectionStyle.
        connectionState(ConnectionState.READY) {
            animate(tween(200)) {
                background(colors.tertiary.copy(alpha = 0.15f))
                contentColor(colors.tertiary)
            }
        }
        // CONNECTING, CONNECTED and SCANNING share one primary-tinted Style, so the pill's colour
        // alone does not tell them apart.
        connectionState(ConnectionState.CONNECTING, activeConnectionStyle)
        connectionState(ConnectionState.CONNECTED, activeConnectionStyle)
        connectionState(ConnectionState.SCANNING, activeConnectionStyle)
        // ERROR uses the scheme's error colour. Neither colour scheme sets error, so it is the
        // Material default for dark or light.
        connectionState(ConnectionState.ERROR) {
            animate(tween(200)) {
                background(colors.error.copy(alpha = 0.15f))
                contentColor(colors.error)
            }
        }
    }

    val connectionPillIcon: Style = Style {
        size(15.dp)
    }

    val deviceGarageCard: Style = Style {
        width(1f)
    }

    val deviceGarageContent: Style = Style {
        contentPadding(18.dp)
    }

    val deviceGarageIcon: Style = Style {
        size(52.dp)
        shape(shapes.medium)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    val emptyGarage: Style = Style {
        width(1f)
        contentPadding(horizontal = 24.dp, vertical = 64.dp)
    }

    val emptyGarageIcon: Style = Style {
        size(88.dp)
        shape(CircleShape)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    val scanPulse: Style = Style {
        size(92.dp)
    }

    val scanPulseCore: Style = Style {
        size(54.dp)
        shape(CircleShape)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    val scanSummary: Style = Style {
        width(1f)
        externalPaddingVertical(16.dp)
        shape(shapes.large)
        clip()
        background(colors.surface)
        contentPadding(horizontal = 18.dp, vertical = 20.dp)
    }

    val scanDeviceIcon: Style = Style {
        size(52.dp)
        shape(shapes.medium)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    val helpHero: Style = Style {
        width(1f)
        externalPaddingBottom(28.dp)
        shape(shapes.large)
        clip()
        background(colors.surface)
        contentPadding(20.dp)
    }

    val helpHeroIcon: Style = Style {
        size(58.dp)
        shape(shapes.medium)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    val helpSectionCard: Style = Style {
        width(1f)
        shape(shapes.large)
        clip()
        background(colors.surface)
    }

    val helpStep: Style = Style {
        width(1f)
        contentPadding(horizontal = 18.dp, vertical = 16.dp)
    }

    val helpStepIcon: Style = Style {
        size(44.dp)
        shape(shapes.small)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    val signalBars: Style = Style {}

    val actionRow: Style = Style {
        width(1f)
        contentPadding(horizontal = 16.dp, vertical = 15.dp)

        // pressed is the built-in interaction state. Its 120 ms tween is shorter than the 200 ms
        // connection transitions.
        pressed {
            animate(tween(120)) {
                background(colors.surfaceVariant.copy(alpha = 0.45f))
            }
        }
    }

    /**
     * The base icon tile is onSurface at 9% alpha. danger keeps that alpha but swaps to error for
     * both the background and the icon colour.
     */
    val actionRowIcon: Style = Style {
        size(38.dp)
        shape(shapes.small)
        clip()
        background(colors.onSurface.copy(alpha = 0.09f))
        contentColor(colors.onSurface)

        danger {
            background(colors.error.copy(alpha = 0.09f))
            contentColor(colors.error)
        }
    }

    val actionRowTitle: Style = Style {
        textStyle(typography.titleMedium)
        contentColor(colors.onSurface)

        // Only the title turns red under danger. actionRowSupporting has no danger block, so
        // supporting text stays onSurfaceVariant.
        danger {
            contentColor(colors.error)
        }
    }

    val actionRowSupporting: Style = Style {
        textStyle(typography.bodySmall)
        contentColor(colors.onSurfaceVariant)
    }

    /**
     * Drops to 38% alpha while disabled. Nothing else changes, so the layout stays the same.
     */
    val refreshAction: Style = Style {
        disabled {
            alpha(0.38f)
        }
    }

    /**
     * highlighted inverts the card to a primary background with onPrimary content. metricLabel and
     * metricUnit mirror this by switching their faded colours to onPrimary while keeping their
     * 0.68 and 0.7 alpha.
     */
    val metric: Style = Style {
        shape(shapes.large)
        clip()
        background(colors.surface)
        contentColor(colors.onSurface)
        contentPadding(18.dp)

        highlighted {
            background(colors.primary)
            contentColor(colors.onPrimary)
        }
    }

    val metricLabel: Style = Style {
        textStyle(typography.labelSmall)
        contentColor(colors.onSurface.copy(alpha = 0.68f))

        highlighted {
            contentColor(colors.onPrimary.copy(alpha = 0.68f))
        }
    }

    /**
     * Sets no colour of its own, unlike metricLabel and metricUnit, and so has no highlighted
     * block.
     */
    val metricValue: Style = Style {
        textStyle(typography.headlineMedium)
        fontWeight(FontWeight.Bold)
    }

    val metricUnit: Style = Style {
        externalPaddingBottom(3.dp)
        textStyle(typography.labelMedium)
        contentColor(colors.onSurface.copy(alpha = 0.7f))

        highlighted {
            contentColor(colors.onPrimary.copy(alpha = 0.7f))
        }
    }

    val actionButton: Style = Style {
        width(1f)
        externalPaddingVertical(4.dp)
    }

    val actionButtonContent: Style = Style {
        width(1f)
        contentPadding(16.dp)
    }

    val actionButtonTitle: Style = Style {
        textStyle(typography.titleMedium)
    }

    val actionButtonArrow: Style = Style {
        textStyle(typography.titleLarge)
        contentColor(colors.primary)
    }

    val infoRow: Style = Style {
        width(1f)
        contentPaddingVertical(11.dp)
    }

    val infoRowLabel: Style = Style {
        contentColor(colors.onSurfaceVariant)
    }

    val infoRowValue: Style = Style {
        fontWeight(FontWeight.SemiBold)
    }

    /**
     * deviceImage and deviceImagePlaceholder share their width and 12 dp bottom spacing but differ
     * in height, 180 dp versus 120 dp. Swapping one for the other therefore changes the layout
     * height.
     */
    val deviceImage: Style = Style {
        width(1f)
        height(180.dp)
        externalPaddingBottom(12.dp)
    }

    val deviceImagePlaceholder: Style = Style {
        width(1f)
        height(120.dp)
        externalPaddingBottom(12.dp)
        shape(shapes.large)
        clip()
        background(colors.surfaceVariant)
        contentColor(colors.onSurfaceVariant)
    }

    val firmwareIntroCard: Style = Style {
        width(1f)
        shape(shapes.large)
        clip()
        background(colors.surfaceVariant.copy(alpha = 0.66f))
        contentPadding(18.dp)
    }

    val firmwareIntroIcon: Style = Style {
        size(58.dp)
        shape(shapes.medium)
        clip()
        background(colors.primaryContainer)
        contentColor(colors.primary)
    }

    /**
     * firmwareVersionCard and firmwareReleaseNotesCard are separate but identical Styles, so
     * changing one does not change the other.
     */
    val firmwareVersionCard: Style = Style {
        width(1f)
        shape(shapes.large)
        clip()
        background(colors.surface)
        contentPadding(20.dp)
    }

    val firmwareReleaseNotesCard: Style = Style {
        width(1f)
        shape(shapes.large)
        clip()
        background(colors.surface)
        contentPadding(20.dp)
    }

    /**
     * Sets a shape but no clip() or background, unlike the card styles.
     */
    val firmwarePrimaryAction: Style = Style {
        width(1f)
        minHeight(58.dp)
        shape(shapes.large)
    }

    val firmwareLoadingSkeleton: Style = Style {
        width(1f)
    }

    val firmwareDialogContent: Style = Style {
        contentPadding(22.dp)
    }

    /**
     * Clips to shapes.medium but sets no background or content colour here.
     */
    val firmwareDialogIcon: Style = Style {
        size(48.dp)
        shape(shapes.medium)
        clip()
    }
}
