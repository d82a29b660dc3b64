/*
 * Renders a scrollable settings page that reads each preference from SettingsViewModel's state
 * flows and writes every edit straight back through its setters. Because each control shows the
 * collected flow value, an edit appears on screen only after the view model's flow emits it. The
 * profile card is drawn only while the profile value is non-null, and a profile refresh is
 * requested when the screen enters composition. Logout and the sign-out after a data wipe go
 * through AuthViewModel, and the wipe waits behind a local confirmation dialog.
 */
package ru.bririnix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.bririnix.android.R
import ru.bririnix.android.data.ThemeMode
import ru.bririnix.android.ui.AuthViewModel
import ru.bririnix.android.ui.SettingsViewModel
import ru.bririnix.android.ui.components.SectionCard

/**
 * vm supplies every value shown and receives every edit; authVm is used only by the logout button
 * and by the callback passed to wipeAll.
 */
@Composable
fun SettingsScreen(vm: SettingsViewModel, authVm: AuthViewModel) {
    // Each collectAsState value triggers recomposition when its flow emits, so every chip, slider
    // and switch below shows the view model's current value rather than its own local state.
    val profile by vm.profile.collectAsState()
    val themeMode by vm.themeMode.collectAsState()
    val temperature by vm.temperature.collectAsState()
    val contextK by vm.contextK.collectAsState()
    val ttsEnabled by vm.ttsEnabled.collectAsState()
    val notificationsEnabled by vm.notificationsEnabled.collectAsState()
    val deviceToServer by vm.deviceReportResultsToServer.collectAsState()

    // Held with remember rather than in the view model, so the dialog's open flag resets whenever
    // the screen leaves composition.
    var showWipeDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the refresh is requested once per entry into composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshProfile() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While profile is null, no account card is drawn and the theme card is the first item.
        profile?.let { user ->
            SectionCard(title = user.username, subtitle = user.email) {
                Text(
                    text = stringResource(R.string.settings_tariff, user.tariff),
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(8.dp))
                // Divides used tokens by the limit, with the limit floored at 1 to avoid division
                // by zero, then clamps the result to the bar's range. For example, 1500 of 1000
                // gives 1.5, clamped to 1; 0 of 0 gives 0 / 1 = 0; 250 of 1000 gives 0.25.
                val frac = (
                    user.tokensUsed.toFloat() / user.tokensLimit.coerceAtLeast(1)
                ).coerceIn(0f, 1f)
                // The progress lambda returns the frac computed in this composition, so the bar
                // moves only when profile changes.
                LinearProgressIndicator(
                    progress = { frac },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.settings_tokens, user.tokensUsed, user.tokensLimit),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // One chip is highlighted when themeMode is one of these three values. Tapping a chip
        // calls setTheme, and the highlight moves only after the themeMode flow emits the new
        // mode.
        SectionCard(title = stringResource(R.string.theme)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = themeMode == ThemeMode.System,
                    onClick = { vm.setTheme(ThemeMode.System) },
                    label = { Text(stringResource(R.string.system_theme)) },
                )
                FilterChip(
                    selected = themeMode == ThemeMode.Light,
                    onClick = { vm.setTheme(ThemeMode.Light) },
                    label = { Text(stringResource(R.string.light_theme)) },
                )
                FilterChip(
                    selected = themeMode == ThemeMode.Dark,
                    onClick = { vm.setTheme(ThemeMode.Dark) },
                    label = { Text(stringResource(R.string.dark_theme)) },
                )
            }
        }
        SectionCard(title = stringResource(R.string.temperature)) {
            // Formats with the default locale, so 0.7 shows as "0.70", or as "0,70" in locales
            // that use a comma.
            Text(
                text = "%.2f".format(temperature),
                style = MaterialTheme.typography.bodyLarge,
            )
            // A continuous range from 0 to 2 with no steps, and every drag event calls
            // setTemperature, so the view model receives each intermediate value.
            Slider(
                value = temperature,
                onValueChange = vm::setTemperature,
                valueRange = 0f..2f,
            )
        }
        SectionCard(title = stringResource(R.string.context_size)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These are the only choices offered, so a stored contextK outside this list
                // leaves no chip selected. The label divides by 1024, so 16384 shows as "16K".
                for (k in listOf(4096, 8192, 16384, 32768)) {
                    FilterChip(
                        selected = contextK == k,
                        onClick = { vm.setContextK(k) },
                        label = { Text("${k / 1024}K") },
                    )
                }
            }
        }
        // Each switch displays its flow value and forwards toggles directly through a method
        // reference, with no local copy of the state.
        SectionCard(title = stringResource(R.string.settings_voice_section)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.settings_tts), style = MaterialTheme.typography.bodyLarge)
                Switch(checked = ttsEnabled, onCheckedChange = vm::setTts)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.settings_notifications), style = MaterialTheme.typography.bodyLarge)
                Switch(checked = notificationsEnabled, onCheckedChange = vm::setNotifications)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.settings_device_report_sse),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Switch(checked = deviceToServer, onCheckedChange = vm::setDeviceReportResultsToServer)
            }
        }
        // Logout runs immediately with no confirmation, unlike the wipe below.
        Button(
            onClick = { authVm.logout() },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) {
            Text(stringResource(R.string.logout))
        }
        // Only opens the confirmation dialog; nothing is deleted here.
        OutlinedButton(
            onClick = { showWipeDialog = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) {
            Text(stringResource(R.string.wipe_data))
        }
    }

    if (showWipeDialog) {
        // Dismissing the dialog or pressing Cancel just closes it. Confirming closes it first and
        // then calls wipeAll, passing markSignedOut as a callback, so authVm learns of the
        // sign-out only when wipeAll invokes that callback.
        AlertDialog(
            onDismissRequest = { showWipeDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showWipeDialog = false
                        vm.wipeAll { authVm.markSignedOut() }
                    },
                ) { Text(stringResource(R.string.wipe_data)) }
            },
            dismissButton = {
                TextButton(onClick = { showWipeDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.wipe_data)) },
            text = { Text(stringResource(R.string.wipe_data_confirm)) },
        )
    }
}
