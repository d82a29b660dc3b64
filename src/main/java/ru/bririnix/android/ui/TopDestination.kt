/*
 * Pairs a top-level navigation route with its title string resource and its icon.
 */
package ru.bririnix.android.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import ru.bririnix.android.ui.navigation.AppRoute

data class TopDestination(
    val route: AppRoute,
    @StringRes val titleRes: Int,
    val icon: ImageVector,
)
