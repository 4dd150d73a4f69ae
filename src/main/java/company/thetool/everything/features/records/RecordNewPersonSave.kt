/*
 * Passes the new-person form's states and callbacks unchanged to recordNewPersonSave.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/**
 * Arguments are matched by name, so parameter order here need not follow recordNewPersonSave's.
 * The result type is inferred from that call, and the function suspends while it runs.
 */
internal suspend fun saveNewPerson(
  onDismiss: () -> Unit,
  onCreated: (String) -> Unit,
  first: MutableState<String>,
  last: MutableState<String>,
  linkedin: MutableState<String>,
  saving: MutableState<Boolean>,
  email: MutableState<String>,
  phone: MutableState<String>,
  title: MutableState<String>,
  company: MutableState<JsonObject?>,
) = recordNewPersonSave(
  onDismiss = onDismiss,
  onCreated = onCreated,
  first = first,
  last = last,
  linkedin = linkedin,
  saving = saving,
  email = email,
  phone = phone,
  title = title,
  company = company,
)
