/*
 * Renders the body of a sheet for scheduling a meeting and sends it to the calendar events
 * endpoint. Every field reads and writes MutableState holders passed in by the caller, so the
 * composable keeps no state of its own. On Send, a coroutine builds a request map from those
 * states, posts it through RecordsService and reports the result with toasts. savingState stays
 * true while the request runs, which relabels and disables the button.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScheduleMeetingSheetContent(
    private val attendeeEmail: String?,
    private val scope: CoroutineScope,
    private val attendeeName: String?,
    private val onDismiss: () -> Unit,
    private val titleState: MutableState<String>,
    private val startState: MutableState<LocalDateTime>,
    private val minutesState: MutableState<Int>,
    private val meetState: MutableState<Boolean>,
    private val descriptionState: MutableState<String>,
    private val savingState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        RecordSheetField("Title") {
            RecordField(
                titleState.value,
                { title: String ->
                    titleState.value = title
                },
                "Meeting title"
            )
        }
        RecordSheetField("When") {
            // Joins the ISO date and the LocalTime text with a T. LocalTime drops zero seconds, so
            // a 13:30 start lasting 45 minutes reads as the date, then T13:30 | 45 min.
            val text = "${startState.value
                .toLocalDate()}T${startState.value.toLocalTime().toString()}"
            // The change callback is empty, so typing here does not change startState or
            // minutesState.
            RecordField(
                "$text | ${minutesState.value} min",

                { },

                "2026-03-16T13:30"
            )
        }
        // The attendee row appears only when there is an email. It reads "Name <email>" when a
        // name is given and the bare email otherwise.
        if (attendeeEmail != null) {
            RecordSheetField("Attendees") {
                RecordField(
                    attendeeName?.let {
                        "$it <${attendeeEmail}>"
                    } ?: attendeeEmail,
                    { },
                    attendeeEmail
                )
            }
        }
        RecordToggle(
            "Google Meet",
            meetState.value,
            { value: Boolean ->
                meetState.value = value
            }
        )
        RecordSheetField("Description") {
            RecordField(
                descriptionState.value,
                { description: String ->
                    descriptionState.value = description
                },
                "Agenda or notes"
            )
        }
        // The caption and the request body both use this end time. For example, 13:30 plus 45
        // minutes gives 14:15, and a later end rolls into the next day.
        val plusMinutes = startState.value.plusMinutes(minutesState.value.toLong())
        val formatter = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.getDefault())
        val timeFormatter = DateTimeFormatter.ofPattern("h:mm a")
        val tt =
            "${startState.value.format(formatter)} ${startState.value.format(timeFormatter)} to ${plusMinutes.format(timeFormatter) } (${minutesState.value} min)"
        Text(
            text = tt,
            style = Type.caption
        )
        val buttonText = if (!savingState.value) "Send" else "Sending..."
        val  enabled = !savingState.value

        RecordPrimaryButton(
            buttonText,
            enabled = enabled
        ) {
            // The title is checked before launching, so a blank title shows an error and nothing
            // is saved or sent.
            val title = nilIfBlank(titleState.value)
              if (title==null) {
                Toasts.error("Enter a meeting title")
                return@RecordPrimaryButton
              }
            scope.launch {
                savingState.value = true
                val zone = ZoneId.systemDefault()
                // Reads the chosen local time in the device zone and sends it as a UTC instant.
                // For example, 13:30 in a UTC+1 zone becomes 12:30Z.
                val start = startState.value.atZone(zone).toInstant().toString()
                val end = plusMinutes.atZone(zone).toInstant().toString()
                val body = mutableMapOf<String, Any>()
                body["title"] = title
                body["start"] = start
                body["end"] = end
                body["addGoogleMeet"] = meetState.value
                body["allDay"] = false
                body["reminderMinutes"] = 10
                body["showAs"] = "busy"
                body["autoRecord"] = false
                // The location kind follows the Meet toggle, while the provider is always
                // google_meet.
                body["meetingLocation"] = mapOf(
                    "kind" to if (meetState.value) "video" else "none",
                    "videoProvider" to "google_meet",
                    "videoLink" to "",
                    "address" to "",
                    "theirNumber" to "",
                    "theirLabel" to "",
                    "myNumber" to ""
                )
                // The description key is added only when the text is not blank.
                val  description:String?
                description = nilIfBlank(descriptionState.value)
                if (description!=null) {
                    body["description"] = description
                }

                // Adds a single attendee, whose displayName falls back to the email.
                attendeeEmail?.also { meAttendeees ->
                    body["attendees"] = listOf(mapOf(
                        "email" to meAttendeees,
                        "displayName" to (attendeeName ?: meAttendeees)
                    ))
                }
                // On success the sheet closes. On any Exception only an error toast shows and the
                // inputs stay as they were. The finally block re-enables the button in both cases.
                try {
                    RecordsService.post("/api/calendar/events", body)
                    Toasts.show("Meeting created and invites sent")
                    onDismiss()
                } catch (e: Exception) {
                    Toasts.error("Failed to save meeting")
                } finally {
                    savingState.value = false
                }
            }
            // Makes the click lambda end in Unit instead of the Job returned by launch.
            Unit
        }
    }
}
