/*
 * Starts the app's Compose UI. Each time the activity is created it builds an AppContainer and
 * picks a light or dark Material 3 colour scheme from the stored theme preference. It then shows
 * AppRoot with that container inside a full-screen surface in the theme's background colour.
 */
package ru.bririnix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import ru.bririnix.android.data.ThemeMode
import ru.bririnix.android.di.AppContainer
import ru.bririnix.android.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer(this)
        setContent {
            // Until the preferences flow emits its first value, System is assumed, so the first
            // frame follows the device setting.
            val themeMode by container.prefs.themeMode.collectAsState(initial = ThemeMode.System)
            val dark = when (themeMode) {
                // System follows the device's current dark mode, while Light and Dark force one
                // scheme whatever the device says.
                ThemeMode.System -> isSystemInDarkTheme()
                ThemeMode.Light -> false
                ThemeMode.Dark -> true
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppRoot(container)
                }
            }
        }
    }
}
