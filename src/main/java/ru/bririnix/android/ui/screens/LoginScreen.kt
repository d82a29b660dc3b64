/*
 * Renders one form that switches between sign-in and sign-up and hands the typed values to
 * AuthViewModel's login or register. All field text lives in saveable state, so it survives
 * configuration changes and mode switches. Loading and error come from the view model's ui flow.
 * The main button stays disabled while a request runs, and also while the two sign-up passwords
 * differ.
 */
package ru.bririnix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bririnix.android.R
import ru.bririnix.android.ui.AuthViewModel
import ru.bririnix.android.ui.components.FormField

/** Sign in (email, password) or sign up (email, username, password twice). */
@Composable
fun LoginScreen(authVm: AuthViewModel) {
    // The screen recomposes on every emission of the ui flow. Only loading and error are read
    // here.
    val state by authVm.ui.collectAsState()
    // Switching mode hides username and repeat but keeps their text, so switching back restores
    // what was typed.
    var signUp by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }
    // A repeat that differs is marked on its field, and nothing is sent.
    val mismatch = signUp && repeat != password

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        FormField(email, { email = it }, R.string.email)
        if (signUp) FormField(username, { username = it }, R.string.username)
        FormField(password, { password = it }, R.string.password, secret = true)
        // In sign-in mode mismatch is always false, so a leftover repeat value never blocks the
        // sign-in button.
        if (signUp) FormField(repeat, { repeat = it }, R.string.password_repeat, secret = true, isError = mismatch)
        // The error is shown under the fields until the view model clears it. AuthTest expects
        // text such as "HTTP 401: " followed by the response body.
        state.error?.let {
            Text(stringResource(R.string.error_label, it), color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = { if (signUp) authVm.register(email, username, password) else authVm.login(email, password) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading && !mismatch,
        ) {
            Text(stringResource(if (signUp) R.string.signup else R.string.signin))
        }
        // This button always shows the other mode's label. Each label is therefore on exactly one
        // button at a time, which lets tests find either one by text.
        TextButton(onClick = { signUp = !signUp }) {
            Text(stringResource(if (signUp) R.string.signin else R.string.signup))
        }
    }
}

