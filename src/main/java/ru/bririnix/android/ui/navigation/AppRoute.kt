/*
 * Lists the app's top-level screens with the route string each one uses.
 */
package ru.bririnix.android.ui.navigation

enum class AppRoute(val route: String) {
    Chat("chat"),
    Work("work"),
    Device("device"),
    Settings("settings"),
}
