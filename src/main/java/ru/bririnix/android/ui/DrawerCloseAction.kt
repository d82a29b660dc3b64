/*
 * Suspending wrapper that closes the given drawer, so it must be called from a coroutine.
 */
package ru.bririnix.android.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
