package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------- Add-number sheet

@Composable
private fun ImportNumberSheet(added: () -> Unit, onDismiss: () -> Unit) {
    // The whole flow lives in one sheet: enter a number, get the verification call,
    // show the code.
    var value by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // A null code means stage 1 (number entry) and a non-null code means stage 2 (show the code).
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the sheet leaves composition, which also stops the polling
    // loop.
    val scope = rememberCoroutineScope()

    StandardSheet(onDismissRequest = onDismiss) {
        SheetHeader("Add your number", onDismiss)
        Column(
            modifier = Modifier
                .padding(horizontal = Metrics.gutter)
                .padding(top = 12.dp, bottom = 20.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Register your personal or business number as a caller ID. You'll " +
                    "receive a verification call with a code.",
                style = Type.sans(14.sp, color = Palette.secondary),
            )

            // Copied into a local so the null check smart-casts; a delegated state property cannot
            // be smart-cast.
            val verifyCode = code
            if (verifyCode != null) {
                // Stage 2: the keypad code.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(ContinuousShape(18.dp))
                        .background(Palette.ink.copy(alpha = 0.05f))
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Your verification code",
                        style = Type.sans(14.sp, FontWeight.Medium, color = Palette.ink),
                    )
                    Text(
                        verifyCode,
                        style = Type.sans(36.sp, FontWeight.Bold, color = Palette.ink)
                            .copy(letterSpacing = 6.sp),
                    )
                    Text(
                        "Answer the incoming call and enter this code on your phone's keypad.",
                        style = Type.sans(13.sp, color = Palette.secondary),
                        textAlign = TextAlign.Center,
                    )
                }
                // The number was already reported through added(), so this only closes the sheet.
                InkButton("Done", onClick = { onDismiss() })
            } else {
                // Stage 1: the number to ring.
                BrandField(
                    value,
                    { value = it },
                    placeholder = "+1 (555) 123-4567",
                    keyboardType = KeyboardType.Phone,
                )
                Text(
                    "We'll call this number with a verification code. Answer the call " +
                        "and enter the code on your keypad.",
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
                // Holds the last failure message, or the fallback text when the exception has no
                // message.
                error?.let {
                    Text(it, style = Type.sans(13.sp, color = Palette.danger))
                }
                // Blank input keeps the button disabled, so an empty number is never sent.
                InkButton(
                    text = if (busy) "Calling..." else "Verify and add number",
                    enabled = value.isNotBlank(),
                    loading = busy,
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            runCatching {
                                // Surrounding whitespace is trimmed before sending. A failed
                                // Result becomes an exception, so its message is shown under the
                                // field.
                                val pending = calls.startVerification(value.trim()).getOrThrow()
                                // Wait for the dial-in.
                                var caught = false
                                // Polls every 2.5 s. Polling ends only when confirmVerification
                                // returns a non-null value or a call fails. A failure is thrown by
                                // getOrThrow and lands in onFailure.
                                while (!caught) {
                                    delay(2500)
                                    val c = calls.confirmVerification(pending.callSid).getOrThrow()
                                    if (c != null) {
                                        caught = true
                                        // Setting code switches the sheet to stage 2 on the next
                                        // recomposition, and added() runs once per successful
                                        // verification.
                                        code = pending.validationCode
                                        added()
                                    }
                                }
                            }.onFailure { error = it.message ?: "Couldn't verify the number." }
                            // Runs after both success and failure, because runCatching has already
                            // caught the error.
                            busy = false
                        }
                    },
                )
            }
        }
    }
}
