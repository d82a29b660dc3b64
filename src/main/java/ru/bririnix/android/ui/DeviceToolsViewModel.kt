/*
 * Captures the device's manufacturer, model, Android release and SDK level once, when the view
 * model is created.
 */
package ru.bririnix.android.ui

import android.os.Build
import androidx.lifecycle.ViewModel

data class DeviceSnapshot(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdk: Int,
)

class DeviceToolsViewModel : ViewModel() {
    val snapshot = DeviceSnapshot(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)
}
