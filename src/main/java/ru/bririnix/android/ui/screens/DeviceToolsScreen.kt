/*
 * Shows one card with the device's maker, model, Android version and API level, all read from the
 * view model's snapshot. The card's title and subtitle come from string resources.
 */
package ru.bririnix.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bririnix.android.R
import ru.bririnix.android.ui.DeviceToolsViewModel
import ru.bririnix.android.ui.components.SectionCard

@Composable
fun DeviceToolsScreen(vm: DeviceToolsViewModel) {
    val s = vm.snapshot
    Box(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
        SectionCard(title = stringResource(R.string.device_title), subtitle = stringResource(R.string.device_snapshot)) {
            Text("${s.manufacturer} ${s.model}")
            // The version and SDK number are printed as they come, so a snapshot with version 14
            // and sdk 34 reads "Android 14 (API 34)".
            Text("Android ${s.androidVersion} (API ${s.sdk})")
        }
    }
}
