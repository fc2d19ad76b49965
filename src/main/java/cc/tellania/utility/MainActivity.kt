/*
 * Shows TellaniaApp in the app theme, drawn edge to edge under a transparent navigation bar;
 * finish is passed so the UI can close the activity.
 */
package cc.tellania.utility

import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import cc.tellania.utility.ui.theme.Tellania_utility_androidTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.navigationBarColor = AndroidColor.TRANSPARENT
        // The divider colour needs API 28 and contrast enforcement needs API 29, so each is set
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = AndroidColor.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setContent {
            Tellania_utility_androidTheme {
                TellaniaApp(application as TellaniaApplication, ::finish)
            }
        }
    }
}
