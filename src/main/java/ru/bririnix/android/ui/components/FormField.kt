/*
 * Wraps OutlinedTextField as a full-width form field with a label taken from a string resource. A
 * secret field masks the text on screen with PasswordVisualTransformation, but onChange still
 * receives the real text. Fields stay single-line unless the caller passes false.
 */
package ru.bririnix.android.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/** A full-width text field with a label; a secret one hides what is typed. */
@Composable
fun FormField(
    value: String,
    onChange: (String) -> Unit,
    @StringRes label: Int,
    secret: Boolean = false,
    isError: Boolean = false,
    singleLine: Boolean = true,
) {
    // The caller owns the text: this field only shows value and reports edits through onChange.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = singleLine,
        isError = isError,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
