/*
 * Holds ready-made composable lambdas as fields of a single object, so screens can pass the same
 * slot content for buttons, navigation icons and the swipe-to-delete background without writing it
 * again. Each lambda only draws icons and text; none handles clicks or state, so actions stay with
 * the caller.
 */
package cc.tellania.utility

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

object ComposableSingletons {
  /**
   * Row content for a labelled button: the icon gets no content description because the text
   * beside it already reads the add_device string to screen readers.
   */
  val lambdaAddButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Add, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    Text(stringResource(R.string.add_device))
  }

  /**
   * Icon-only version of the add action, so the string becomes the content description that
   * accessibility services announce.
   */
  val lambdaAddDevice: @Composable () -> Unit = { Icon(Icons.Rounded.Add, stringResource(R.string.add_device)) }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, so it always points toward the
   * previous screen.
   */
  val lambdaBack: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back)) }

  // Background shown behind an item while it is swiped away for deletion
  val lambdaDeleteSwipe: @Composable RowScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.errorContainer, MaterialTheme.shapes.large).padding(horizontal = 24.dp),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically) {
      // Decorative icon with no content description, since the Delete text next to it carries the
      // meaning.
      Icon(Icons.Rounded.DeleteOutline, tint = MaterialTheme.colorScheme.onErrorContainer, contentDescription = null)
      Spacer(Modifier.size(7.dp))
      Text(stringResource(R.string.delete), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onErrorContainer)
    }
  }

  /**
   * Icon-only, so the help string is its content description.
   */
  val lambdaHelp: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.HelpOutline, stringResource(R.string.help)) }

  /**
   * Icon-only, so the refresh string is its content description.
   */
  val lambdaRefresh: @Composable () -> Unit = { Icon(Icons.Rounded.Refresh, stringResource(R.string.refresh)) }
}
