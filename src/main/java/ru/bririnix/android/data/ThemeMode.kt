package ru.bririnix.android.data

/** The app's colour theme, stored by AppPreferences. */
enum class ThemeMode { System, Light, Dark }
