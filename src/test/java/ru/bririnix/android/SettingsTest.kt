/*
 * Checks that settings controls persist to AppPreferences and that the profile card shows the
 * /api/auth/me data from AppTestBase's default route. Logout is also checked to clear the session
 * and return to sign-in.
 */
package ru.bririnix.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.bririnix.android.data.AppPreferences
import ru.bririnix.android.data.SessionStore
import ru.bririnix.android.data.ThemeMode

class SettingsTest : AppTestBase() {

    @Test fun switchAndThemeChipPersist() {
        val prefs = AppPreferences(context)
        // Preferences are cleared before and after the test, so the checked values come only from
        // these clicks and are not left behind.
        runBlocking { prefs.clearAll() }
        launch()
        rule.onNodeWithText(str(R.string.tab_settings)).performClick()
        rule.onNodeWithText(str(R.string.dark_theme)).performClick()
        val tts = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
        // The first switch on the settings screen is taken to be the TTS switch. It is scrolled
        // into view before clicking.
        rule.onAllNodes(tts)[0].performScrollTo().performClick()
        waitFor(hasText(str(R.string.dark_theme)) and isSelected())
        waitFor(tts and isOn())
        // Both values are read from storage, not from the UI, so the check covers the saved state.
        assertEquals(ThemeMode.Dark to true, runBlocking { prefs.themeMode.first() to prefs.ttsEnabled.first() })
        runBlocking { prefs.clearAll() }
    }

    @Test fun profileCardAndLogout() {
        launch()
        rule.onNodeWithText(str(R.string.tab_settings)).performClick()
        // From the default profile route: tariff pro and 5 of 10 tokens.
        waitFor(hasText(str(R.string.settings_tariff, "pro")))
        rule.onNodeWithText("ann@example.org").assertExists()
        rule.onNodeWithText(str(R.string.settings_tokens, 5, 10)).assertExists()
        rule.onNode(button(str(R.string.logout))).performScrollTo().performClick()
        waitFor(button(str(R.string.signin)))
        // After logout the stored access token is empty.
        assertEquals("", SessionStore(context).getAccessToken())
    }
}
